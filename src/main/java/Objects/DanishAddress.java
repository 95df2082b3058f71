/*
 * Empty class with no fields or methods; instances hold no data.
 */
package Objects;

public class DanishAddress {}
