/*
 * Adapts SaneOption to IScannerOption by mapping the id, title and constraint list onto the
 * interface getters. It also lets the driver remove single values from a constraint list.
 */
package com.torrofen.printservice.scan;

import java.util.Iterator;
import java.util.List;

public class ScannerOption extends SaneOption implements IScannerOption {

	protected ScannerOption() {
		
	}
	
	@Override
	public String getId() {
		return this.getID();
	}

	@Override
	public String getName() {
		return this.getTitle();
	}

	@Override
	public List<IScannerOptionValue> getPossibleValues() {
		return this.constraints;
	}

	@Override
	public IScannerOptionValue getMinPossibleValue() {
		return this.getMinConstraintValue();
	}
	
	@Override
	public IScannerOptionValue getMaxPossibleValue() {
		return this.getMaxConstraintValue();
	}
	/**
	 * Removes the first constraint whose id equals valueId and returns whether one was removed.
	 * Constraint type 1 is left untouched and returns false.
	 */
	public boolean addConstraintException (String valueId) {
        boolean res = false;

        if (this.constraint_type != 1) {
            Iterator<IScannerOptionValue> iter = this.constraints.iterator();
            while(iter.hasNext()) {
                IScannerOptionValue sov = iter.next();
                if (sov.getId().equals(valueId)) {
                    res = this.constraints.remove(sov);
                    break;
                }
            }
        }
        return res;
    }

}
