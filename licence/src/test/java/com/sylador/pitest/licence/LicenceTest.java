package com.sylador.pitest.licence;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;

import org.assertj.core.api.Assertions;
import org.junit.jupiter.api.Test;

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



}
