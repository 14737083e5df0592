package com.jalvinor.japedo.sample;

/**
 * The states of an order.
 */
public enum OrderStatus {
	/** placed, not yet shipped */
	NEW,
	SHIPPED,
	CANCELLED
}
