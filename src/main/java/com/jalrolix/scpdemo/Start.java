package com.jalrolix.scpdemo;

/**
 * Entry point: builds the singleton, starts the sessions and sends the test batch.
 */
public class Start {

    public static void main(String[] args) {
        ScpDemo.getInstance().start();
    }
}
