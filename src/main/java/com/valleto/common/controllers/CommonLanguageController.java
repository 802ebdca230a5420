package com.valleto.common.controllers;

/**
 * The language routes (/api/v2/languages, getLanguage, selectedLanguage) are the product's own
 * (LanguageRoutes); no further language route is named anywhere.
 */
public class CommonLanguageController {
}
