/*
 * Keeps DataSteps in the order they are added and hands them back by position, from 0 to
 * getSequenceLength()-1.
 */
package datastructs;

import java.util.ArrayList;
import java.util.List;

public class DataSequence {

	private List<DataStep> steps = new ArrayList<DataStep>();
	
	public DataSequence() {
	}
	
	public void addDataStep(DataStep step) {
		steps.add(step);
	}
	
	public int getSequenceLength() {
		return steps.size();
	}
	
	public DataStep getDataStep(int indx) {
		return steps.get(indx);
	}
}
