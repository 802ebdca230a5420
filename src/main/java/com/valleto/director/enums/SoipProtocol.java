/*
 * Names the two Soip protocol modes, HEX and ASCII.
 */
package com.valleto.director.enums;

public enum  SoipProtocol {
    HEX,
    ASCII
}
