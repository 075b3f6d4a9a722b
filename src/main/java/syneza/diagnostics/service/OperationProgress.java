package syneza.diagnostics.service;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Used to represent where the operation stands in progress.
 */
@AllArgsConstructor
public enum OperationProgress {
	/**
	 * The flag backs isCompleted(). Only COMPLETED reports true.
	 */
	COMPLETED(true),
	STILL_IN_PROGRESS(false);

	@Getter
	private final boolean completed;
}
