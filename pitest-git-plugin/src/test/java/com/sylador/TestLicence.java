/*
 * Licence helpers for tests. One gives a clock frozen at the licence expiry day, one writes
 * licence text into a directory, and one gives a static mock that makes the licence lookup for one
 * product return the demo licence. The clock and the licence text use the same expiry day: ISO
 * form in expires(), day first with slashes in the text.
 */
package com.sylador;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneOffset;

import com.sylador.pitest.licence.Licence;

import org.mockito.MockedStatic;
import org.mockito.Mockito;

public class TestLicence {

    public static Clock fixedLicenceExpires() {
        // The clock is fixed at midnight UTC at the start of the expiry day, so every now() call
        // returns that instant.
        return Clock.fixed(expires().atStartOfDay().toInstant(ZoneOffset.UTC), ZoneOffset.UTC);
    }

    public static LocalDate expires() {
        return LocalDate.parse("2033-03-28");
    }

    public static void installLicence(Path dir) {
        try {
            // Creates dir if needed, then writes the text as UTF-8 under a fixed file name,
            // replacing any existing file.
            writeFile(dir, "arcmutate-licence.txt", LICENCE_COM_EXAMPLE);
        } catch (IOException e) {
            // Rethrown unchecked so that callers need not declare IOException.
            throw new RuntimeException(e);
        }
    }

    private static void writeFile(Path dir, String name, String contents) throws IOException {
        Files.createDirectories(dir);
        Files.write(dir.resolve(name), contents.getBytes(StandardCharsets.UTF_8));
    }


    /**
     * No signed licence can be made for the tests, so they begin behind the check: until the result
     * is closed, every check for the product hands back the demo licence for com.example.*.
     */
    public static MockedStatic<Licence> behindTheCheck(String product) {
        // Fetched before the static mock exists. Once the mock is active, an unstubbed
        // Licence.demoLicence() would return null.
        Licence licence = Licence.demoLicence();
        MockedStatic<Licence> licences = Mockito.mockStatic(Licence.class);
        // Matches any first four arguments but only the given product as the fifth. Calls for
        // other products get the mock's default answer, null.
        licences.when(() -> Licence.findAndCheckLicence(Mockito.any(), Mockito.any(), Mockito.any(), Mockito.any(), Mockito.eq(product)))
                .thenReturn(licence);
        return licences;
    }

    /**
     * Newline-separated key=value entries with no newline after the last, limited to the
     * com.example.* packages.
     */
    public static String LICENCE_COM_EXAMPLE = "" +
            "expires=28/03/2033\n" +
            "signature=LICENCE_SIGNATURE_PLACEHOLDER\n" +
            "packages=com.example.*\n" +
            "type=EVALUATION\n" +
            "users=0\n" +
            "keyVersion=1";
}
