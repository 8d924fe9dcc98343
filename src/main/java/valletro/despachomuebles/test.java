/*
 * Declares an empty class with no fields or methods.
 */
package valletro.despachomuebles;

public class test {
}
