/*
 * Initializes the engine with a DefaultExecutor, then runs each default module's test.
 */
package dev.obvovan.multiengine;

import dev.obvovan.multiengine.basic.DefaultExecutor;

public class Main {

    public static void main(String[] args) {

        MultiEngine.initializeWithTest(new DefaultExecutor());

    }
}
