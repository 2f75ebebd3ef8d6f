/*
 * Stops the singleton's sessions in whichever JVM runs this main.
 */
package com.jalrolix.scpdemo;

public class Stop {

    public static void main(String[] args) {
        ScpDemo.getInstance().stop();
    }
}
