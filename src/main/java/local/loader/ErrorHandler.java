/*
 * Receives failures from AppDataLocator so that each caller decides how to handle them.
 */
package local.loader;

@FunctionalInterface
interface ErrorHandler {
   void err(Throwable t);
}
