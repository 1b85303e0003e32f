/*
 * Greets a stored name, upper-cased under Locale.ROOT, as "Hello, NAME!".
 */
package sample;

import java.util.Locale;

public class Greeter {
    private final String name;

    public Greeter(String name) {
        this.name = name;
    }

    public String greet() {
        return "Hello, " + name.toUpperCase(Locale.ROOT) + "!";
    }
}
