/*
 * Reports a voucher check outcome: success delivers the VoucherDAO, failure delivers a WSError.
 */
package com.ralsalin.webservice.callbacks;

import com.ralsalin.webservice.helpers.WSError;
import com.ralsalin.webservice.model.VoucherDAO;

public interface CheckVoucherListener {
	public void onCheckVoucherSuccess(VoucherDAO voucher);
	public void onCheckVoucherError(WSError error);
}
