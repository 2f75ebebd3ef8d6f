package com.jalrolix.scpdemo;

/**
 * Entry point: builds the singleton, starts the sessions and sends the test batch, then returns
 * when Stop has run in this JVM.
 */
public class Start {

    public static void main(String[] args) {
        ScpDemo.getInstance().start();
        try {
            ScpDemo.getInstance().awaitStop();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}
