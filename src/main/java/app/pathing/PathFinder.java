package app.pathing;

import app.control.SceneController;
import app.model.Step;

public final class PathFinder {
	private SceneController surface;

	public PathFinder() {
	}

	// Direction of the next step from (p_targetX, p_targetY) towards (p_destY, p_destX), or -1.
	// When the direct step is blocked, a detour is probed turning each way and the first free
	// neighbour on the side whose probe got there in fewer steps is taken.
	public final int findPathStep(int p_targetX, int p_targetY, int p_destY, int p_destX, SceneController scene) {
		surface = scene;

		// The destination arguments are passed swapped (p_destY as x, p_destX as y), consistently
		// everywhere in this method.
		int width = Step.directionTo(p_targetX, p_targetY, p_destY, p_destX);
		int step1 = p_targetX;
		int step2 = p_targetY;

		if(scene.isPositionFree(step1 + Step.DX[width], step2 + Step.DY[width])) {
			return width;
		}

		int dir = Step.directionTo(step1, step2, p_destY, p_destX);
		int x = step1;
		int y = step2;
		int nextX = -1;
		int nextY = -1;
		int steps = 0;
		int fail_canpath;
		while(true) {
			// stops once the probed tile is the destination or after 100 steps
			if((nextX == p_destY && nextY == p_destX) || steps >= 100) {
				fail_canpath = steps;
				break;
			}

			// dir counts up from its start to at most 15, so modulo 8 wraps it back into the
			// tables.
			int modi = dir % 8;

			nextX = x + Step.DX[modi];
			nextY = y + Step.DY[modi];
			if(surface.isPositionFree(nextX, nextY)) {
				x = nextX;
				y = nextY;
				dir = Step.directionTo(x, y, p_destY, p_destX);
			} else {

				dir++;
				if(dir > 15) {
					// Giving up scores the maximum int, so a side that reached the destination or
					// ran 100 steps always wins the comparison.
					fail_canpath = 0x7fffffff;
					break;
				}

			}
			steps++;
		}


		// second probe turns the other way
		int i_reverse = Step.directionTo(step1, step2, p_destY, p_destX);


		x = step1;
		y = step2;
		nextX = -1;
		nextY = -1;
		steps = 0;
		int fail_reverse_canpath;
		while(true) {
			if((nextX == p_destY && nextY == p_destX) || steps >= 100) {
				fail_reverse_canpath = steps;
				break;
			}
			// i_reverse counts down to as low as -8; adding 8 maps -1 to -8 back onto 7 to 0.
			int j_modi = i_reverse;
			if(i_reverse < 0)
				j_modi += 8;

			nextX = x + Step.DX[j_modi];
			nextY = y + Step.DY[j_modi];
			if(surface.isPositionFree(nextX, nextY)) {
				x = nextX;
				y = nextY;
				i_reverse = Step.directionTo(x, y, p_destY, p_destX);
			} else {

				i_reverse--;
				if(i_reverse < -8) {
					fail_reverse_canpath = 0x7fffffff;
					break;
				}

			}
			steps++;
		}

		// Return -1 only when both probes gave up after turning fully round.
		if(fail_canpath == fail_reverse_canpath && fail_reverse_canpath == 0x7fffffff) {
			return -1;
		}

		int turn = 0;
		// On a tie, the counter-clockwise scan below is chosen.
		if(fail_canpath < fail_reverse_canpath) {

			for(turn = 1; turn < 8; turn++) {
				// Turns upward from the direct direction, wrapping 7 to 0.
				int candidate = (width + turn) % 8;
				if(surface.isPositionFree(step1 + Step.DX[candidate], step2 + Step.DY[candidate])) {
					return candidate;
				}
			}


			return -1;
		} else {

			for(turn = 1; turn < 8; turn++) {
				int candidate = width - turn;
				if(candidate < 0)
					candidate += 8;
				if(surface.isPositionFree(step1 + Step.DX[candidate], step2 + Step.DY[candidate])) {
					return candidate;
				}
			}


			return -1;
		}
	}
}
