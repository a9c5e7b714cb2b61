/*
 * Empty marker object; only its class distinguishes it for a receiver.
 */
package com.talsaro.sugrcube.event;

public class LocalSongListEvent
{
    public LocalSongListEvent()
    {

    }
}
