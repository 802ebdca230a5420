/*
 * Empty interface: it declares no constants or methods of its own.
 */
package com.valleto.common.helpers;

public interface CommonConfigType {
}
