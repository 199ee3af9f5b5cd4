package com.brinetec.modularmachinery.api.event;

/**
 * Phase marker shared by tick and recipe events.
 */
public enum Phase {

    START,
    END
}
