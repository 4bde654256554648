package app.model;

import app.BaseStep;
import app.util.PacketBuffer;

public class Step extends BaseStep {
	/**
	 * DX/DY are paired by index: direction d moves (DX[d], DY[d]), starting at +y and turning
	 * through all eight neighbours.
	 */
	public static final int[] DX = new int[] {0,-1,-1,-1,0,1,1,1}, 
			DY = new int[] {1,1,0,-1,-1,-1,0,1};

	public int cellX, cellY;

	public transient int kind;

	// Index into DX/DY of the neighbour of (fromX, fromY) that lies towards (toX, toY); 0 for the same tile.
	public static final int directionTo(int fromX, int fromY, int toX, int toY) {
		// A target equal to the start matches none of the eight tests and falls through to 0.
		if(toX == fromX && toY > fromY) return 0;
		if(toX < fromX && toY > fromY) return 1;
		if(toX < fromX && toY == fromY) return 2;
		if(toX < fromX && toY < fromY) return 3;
		if(toX == fromX && toY < fromY) return 4;
		if(toX > fromX && toY < fromY) return 5;
		if(toX > fromX && toY == fromY) return 6;
		if(toX > fromX && toY > fromY) return 7;
		else return 0;
	}

	// Coarse distance band: 100 within 2 tiles, 200 within 3, 300 within 4, otherwise 400.
	public static final int tileDistance(int fromX, int fromY, int toX, int toY) {
		int dx = Math.abs(fromX - toX);
		int dy = Math.abs(fromY - toY);
		// Both axes must fit a band, so (1, 4) gives 300 and (5, 0) gives 400.
		if(dx <= 4 && dy <= 4) {
			if(dx <= 3 && dy <= 3) {
				if(dx <= 2 && dy <= 2)
					return 100;
				return 200;
			}
			return 300;
		}
		return 400;
	}

	/**
	 * Kinds outside 1 to 7 give null, so callers must check the result.
	 */
	public static final Step create(int kind) {
		switch(kind) {
		default:
			return null;
		case 1:
			return new PetVisualData();
		case 2:
			return new FlaggedStep();
		case 3:
			return new ClassNames();
		case 4:
			return new GroundItem();
		case 5:
			return new EffectInfo();
		case 6:
			return new Npc();
		case 7:
			return new Actor2();
		}
	}

	@Override
	public void copyFrom(BaseStep base) {
		super.copyFrom(base);
		// The cast fails unless base is a Step, so copies only work between steps.
		Step step = (Step)base;
		cellX = step.cellX;
		cellY = step.cellY;
	}

	@Override
	public void readFrom(PacketBuffer buffer) {
		// The base fields are read before cellX and cellY, matching the order they were
		// written.
		super.readFrom(buffer);
		cellX = buffer.readInt();
		cellY = buffer.readInt();
	}
}
