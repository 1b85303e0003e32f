/*
 * JUnit 4 test checking that Greeter upper-cases the name inside its greeting.
 */
package sample;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GreeterTest {
    @Test
    public void greetsByName() {
        assertEquals("Hello, GRADLE!", new Greeter("Gradle").greet());
    }
}
