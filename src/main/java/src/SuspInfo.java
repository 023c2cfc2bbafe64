package src;

import java.util.Date;

/**
 * The answer of the {@link SuspensionBench} to a login: the time of the login and the end of the
 * suspension of its address. Both are the same when the address is not suspended.
 */
public class SuspInfo {

	private Date date;
	private Date exp_date;

	/**
	 * exp_date after date means suspended. Both are built from one clock reading, so equality
	 * reliably means not suspended.
	 */
	public SuspInfo(Date date, Date exp_date) {
		this.date = date;
		this.exp_date = exp_date;
	}

	public Date getDate() {
		return date;
	}

	public Date getExp_date() {
		return exp_date;
	}
}
