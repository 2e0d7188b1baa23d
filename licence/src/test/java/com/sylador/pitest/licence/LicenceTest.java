/*
 * Tests for Licence: the built-in demo licence's expiry margin and package pattern, the text of
 * describe(), checkLicence against fixed clocks for the grace period and product coverage, and
 * findAndCheckLicence reading a licence file from a temporary directory. Fixed clocks keep every
 * date-dependent check repeatable.
 */
package com.sylador.pitest.licence;

import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.assertj.core.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenceTest {

    @Test
    void demoLicenceHasAtLeastThreeMonthsLeft() {
        Licence licence = Licence.demoLicence();

        // UTC so the margin does not depend on the machine's time zone.
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);

        // Strictly after, so an expiry exactly three months out fails.
        Assertions.assertThat(licence.expires()).isAfter(now.plusMonths(3).toLocalDate());
    }


    @Test
    void demoLicenceAcceptsClassesInExampleDotCom() {
        Licence licence = Licence.demoLicence();
        // containsOnly fails if the demo licence lists any pattern besides this one.
        Assertions.assertThat(licence.packages()).containsOnly("com.example.*");
    }

    @Test
    void describesLicence() {
        // Expiry is long past; only the description text is checked here.
        Licence licence = new Licence(LocalDate.of(1066,11,2),LicenceType.OSSS,Arrays.asList("a.b.*","c.d.*"));
        Assertions.assertThat(licence.describe()).contains("1066-11-02");
        Assertions.assertThat(licence.describe()).contains("Licenced for use in the development of open source software only");
        Assertions.assertThat(licence.describe()).contains("a.b.*");
        Assertions.assertThat(licence.describe()).contains("c.d.*");
    }

    @Test
    void passesUntilAMonthAfterExpiryThenFails() {
        // Expiry is 31 January, so 28 February must still pass and 1 March must fail, pinning
        // where the grace window ends.
        Licence licence = new Licence(LocalDate.of(2030, 1, 31), LicenceType.COMMERCIAL, List.of("com.example.*"));
        assertThatCode(() -> Licence.checkLicence(licence, on(2030, 2, 28), "GIT")).doesNotThrowAnyException();
        assertThatThrownBy(() -> Licence.checkLicence(licence, on(2030, 3, 1), "GIT"))
            .hasMessageContaining("grace period ended");
    }

    @Test
    void failsForAProductTheLicenceDoesNotCover() {
        // Only KOTLIN is listed as a covered product, so a GIT check is outside the licence.
        Licence licence = new Licence(LocalDate.of(2030, 1, 31), LicenceType.COMMERCIAL, List.of("com.example.*"), List.of("KOTLIN"), 0);
        // The clock is before expiry, so the only possible failure is the product mismatch.
        assertThatThrownBy(() -> Licence.checkLicence(licence, on(2030, 1, 1), "GIT"))
            .hasMessageContaining("do not include GIT");
    }

    @Test
    void refusesAnUnsignedLicenceFile(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("arcmutate-licence.txt"), "expires=28/03/2033\n"
            + "signature=LICENCE_SIGNATURE_PLACEHOLDER\npackages=com.example.*\ntype=EVALUATION\n");
        // The same directory is given for both paths and the supplier, so the file is found
        // wherever the lookup searches. The exact-class check means a subclass of RuntimeException
        // would fail the test.
        assertThatThrownBy(() -> Licence.findAndCheckLicence(on(2030, 1, 1), dir, dir, () -> Optional.of(dir), "GIT"))
            .isExactlyInstanceOf(RuntimeException.class).hasCauseInstanceOf(IllegalArgumentException.class);
    }

    /**
     * Midnight UTC on the given day, with UTC as the zone, so the date never shifts across time
     * zones.
     */
    private static Clock on(int year, int month, int day) {
        return Clock.fixed(LocalDate.of(year, month, day).atStartOfDay().toInstant(ZoneOffset.UTC), ZoneOffset.UTC);
    }
}
