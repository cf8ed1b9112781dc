package com.soltevik.util.EventBus;

/**
 * Posted once the geo query around the user has loaded its first results.
 */
public class InitialQueryLoaded {
}
