/*
 * Empty marker object; only its class carries meaning for a receiver.
 */
package com.talsaro.sugrcube.event;

public class AlbumEvent
{
    public AlbumEvent()
    {

    }
}
