package com.garriza.jozz;

/**
 * How remote tracks are played: streamed from the network.
 */
enum StreamType {
    STREAM
}
