package com.talsaro.sugrcube;

/**
 * The song list page HomePage.showSongListFragment names for the Alexa source. Alexa has no song
 * list and the song list button is hidden on the Alexa page, so the page has nothing to show.
 */
public class AlexaDetailPage extends BasePage {
}
