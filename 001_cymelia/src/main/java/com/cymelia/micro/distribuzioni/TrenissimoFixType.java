/*
 * Four kinds of Trenissimo fix; no behaviour is attached to them here.
 */
package com.cymelia.micro.distribuzioni;

enum TrenissimoFixType {

    TIME_FIX, TRAIN_OFF, STATION_SEED, PERFORMANCE_SEED
}
