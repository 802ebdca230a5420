/*
 * Lets Spark routes return plain objects by serialising each result to a JSON string through
 * Utils.writeJson.
 */
package com.valleto.common.helpers;

import com.valleto.common.util.Utils;

import spark.ResponseTransformer;

/**
 * Renders route results as JSON.
 */
public class JsonTransformer implements ResponseTransformer {

    @Override
    public String render(Object model) {
        return Utils.writeJson(model);
    }
}
