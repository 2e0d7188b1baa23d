package com.example;

/**
 * Package-private, so only code in com.example can see it.
 */
class NotPublic {
}
