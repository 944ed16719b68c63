package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Sprite whose last 4 bytes per frame hold a group and a weight, both 16-bit, read in frame order.
 */
public final class WeightedSelector extends Sprite {
	private short[] groups;

	private short[] weights;

	public int[][] groupIndices;

	// one row per coverage mask 0 to 15: group to pick from (-1 for none) and the transform
	// returned with the pick
	private static int[][] pickTable = { { -1, 0 }, { 5, 0 }, { 5, 2 }, { 2, 0 }, { 5, 1 }, { 3, 0 }, { 4, 2 }, 
		 { 1, 0 }, { 5, 3 }, { 4, 0 }, { 3, 2 }, { 1, 2 }, { 2, 1 }, { 1, 1 }, { 1, 3 }, { 0, 0 } };

	public WeightedSelector(byte[] r) throws IOException {
		super(r);
		int length = getFrameCount();
		// The table sits at the end of the resource, e.g. 10 frames take the last 40 bytes.
		ByteArrayInputStream bais = new ByteArrayInputStream(r, r.length - length * 4, length * 4);
		DataInputStream dis = new DataInputStream(bais);
		groups = new short[length];
		weights = new short[length];
		for (int i = 0; i < length; i++) {
			groups[i] = dis.readShort();
			weights[i] = dis.readShort();
		}
	}

	/**
	 * Splits frame indices by group 0 to 5; frames in other groups are never picked, and groups
	 * with no frames get empty arrays.
	 */
	public final void buildGroups() {
		groupIndices = new int[6][];

		int len = groups.length;
		for (int i = 0; i < 6; i++) {
			int[] indices = new int[len];
			int cnt = 0;
			for (int j = 0; j < len; j++) {
				if (groups[j] == i) {
					indices[cnt++] = j;
				}
			}
			groupIndices[i] = new int[cnt];
			System.arraycopy(indices, 0, groupIndices[i], 0, cnt);
		}
	}

	public final int[] pick(RandomGen random, int coverage) {
		if (pickTable[coverage][0] != -1) {
			int[] frames;
			// An empty group falls back to group 0, which may itself be empty.
			if ((frames = groupIndices[pickTable[coverage][0]]).length == 0) {
				frames = groupIndices[0];
			}

			int totalWeight = 0;
			for (int j = 0; j < frames.length; j++) {
				// Weights are read unsigned, so 0xFFFF counts as 65535, not -1.
				totalWeight += (weights[frames[j]] & 0xFFFF);
			}
			if (totalWeight != 0) {
				int v = random.nextInt(totalWeight);
				for (int j = 0; j < frames.length; j++) {
					v -= (weights[frames[j]] & 0xFFFF);
					// nextInt gives 0 to total-1, and the test is < 0, so each entry takes as many
					// draws as its weight and an entry of weight 0 is never picked.
					if (v < 0) {
						return new int[] { frames[j], pickTable[coverage][1] };
					}
				}
			}
		}
		// Frame -1 is returned when the row has no group, or weights are all zero, or the draw
		// runs past the last entry.
		return new int[] { -1, pickTable[coverage][1] };
	}
}
