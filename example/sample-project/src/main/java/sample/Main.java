/*
 * Prints the greeting for the name Gradle to standard output.
 */
package sample;

public class Main {
    public static void main(String[] args) {
        System.out.println(new Greeter("Gradle").greet());
    }
}
