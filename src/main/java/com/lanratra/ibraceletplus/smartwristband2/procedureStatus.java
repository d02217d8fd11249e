/*
 * Names the stages of a device procedure, each carrying a fixed integer code from -1 (Normal) to
 * 12 that status() returns.
 */
package com.lanratra.ibraceletplus.smartwristband2;

enum procedureStatus {
	Normal(-1), FirstOTALoopCheck(0), CusVerChk(1), ProVerChk(2), FirmVerChk(3), OTALoop(
			4), HighSpdStructure(5), NotificationDisable(6), PrepareStart(7), DataTransferring(
			8), ProcedureFin(9), ProcedureEnd(10), ServiceDiscovering(11), ServiceFound(
			12);

	private int numVal;

	procedureStatus(int numVal) {
		this.numVal = numVal;
	}

	public int status() {
		return numVal;
	}
}
