/*
 * Checked exception with no state, thrown when a terminal has no card or no accepted card.
 */
package Application;

class CardNotFoundException extends Exception {
}
