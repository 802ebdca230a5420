package com.valleto.common.domains;

import com.valleto.common.rest.RestUser;

/**
 * A stored user account; the password is kept as its SHA-256 hash.
 */
public class User extends RestUser {
}
