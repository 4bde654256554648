package app.equipment;

import app.BaseStep;

/** A quest the hero has taken (message 543). */
public final class QuestItem extends BaseStep {
}
