package app.equipment;

import app.BaseStep;

/** The list that message 533 hands to the inventory panel. */
public final class Inventory extends BaseStep {
}
