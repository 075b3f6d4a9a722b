/*
 * Gives read access to an EDF header: signal lookup by instance, label or label list, plus the
 * identification fields, start date, record duration, byte size and summed per-signal sample
 * counts.
 */
package com.dorvedor.java.edf.header;

import com.dorvedor.java.edf.IEDFValue;
import com.dorvedor.java.edf.datarecord.EDFDataRecord;
import com.dorvedor.java.edf.signals.EDFSignal;

import java.util.Date;

public interface IEDFHeader extends IEDFValue {

	EDFSignal<?>[] getSignals();

	<T extends EDFDataRecord> EDFSignal<T> getSignal(EDFSignal<T> signal);

	EDFSignal<?> getSignal(String[] labels);

	EDFSignal<?> getSignal(String label);

	int getVersion();

	IEDFValue getPatient();

	IEDFValue getFirstReserved();

	IEDFValue getRecordID();

	Date getStartDate();

	float getDurationDataRecord();

	@Override
	int size();

	int getSumSignalDataSample();
}
