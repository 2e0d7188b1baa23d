/*
 * Disabled manual test that points AzureApi at the Azure DevOps cloud for pull request 5 and only
 * lists existing comments, asserting nothing, so it fails only if the call throws.
 */
package com.sylador.pitest.azure;

import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Test;

@Disabled
public class NotATest {

  @Test
  void runAgainstAzureCloud() {

    AzureConnection con =
        new AzureConnection("https://dev.azure.com/sample-org/",
                    "PROJECT_ID_PLACEHOLDER",
                    "REPOSITORY_ID_PLACEHOLDER",
                    "ACCESS_TOKEN_PLACEHOLDER"
                );

    AzureApi api = new AzureApi(con, 5);

    api.existingComments();

  }
}
