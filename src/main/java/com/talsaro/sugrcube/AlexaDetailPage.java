package com.talsaro.sugrcube;

/**
 * Detail page of the Alexa source, started with EXTRA_CUBE_SN. It has no content of its own: the
 * song list button that opens it is hidden while the Alexa page is shown.
 */
public class AlexaDetailPage extends BasePage {
}
