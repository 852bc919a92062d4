/*
 * The recorder's transport modes: stopped, recording or playing.
 */
package pl.elmenex.bit.recorder

enum class TransportState { STOPPED, REC, PLAY }
