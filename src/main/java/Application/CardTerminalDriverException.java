/*
 * Checked exception with no state, thrown when a terminal search or card check is still unfinished
 * after its polling wait.
 */
package Application;

class CardTerminalDriverException extends Exception {
}
