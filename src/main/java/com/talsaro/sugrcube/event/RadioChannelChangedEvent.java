/*
 * Empty marker object with no fields; only its class carries meaning.
 */
package com.talsaro.sugrcube.event;

public class RadioChannelChangedEvent {

    public RadioChannelChangedEvent() {
    }

}
