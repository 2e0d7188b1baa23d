package com.sylador.pitest.bitbucket.api.json;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The Bitbucket clients use the pull request module's mapper settings.
 */
public class ConfiguredMapper {

    public static ObjectMapper mapper() {
        return com.sylador.pitest.pr.ConfiguredMapper.mapper();
    }
}
