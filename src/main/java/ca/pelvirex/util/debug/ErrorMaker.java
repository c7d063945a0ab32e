package ca.pelvirex.util.debug;

/**
 * Simulated failures for testing error paths. Off unless the system property
 * "ca.pelvirex.util.debug.ErrorMaker.level" names a level: the declared rate at that index (a
 * percentage) is then the chance that {@link ManufacturedError#occured()} answers true.
 */
public class ErrorMaker {
	public static final String PROP_LEVEL = ErrorMaker.class.getName() + ".level";

	public static ManufacturedError declareError(double[] ratesPercent) {
		return new ManufacturedError(ratesPercent);
	}

	public static class ManufacturedError {
		private final double[] rates;

		ManufacturedError(double[] rates) {
			this.rates = rates;
		}

		public boolean occured() {
			int level = Integer.getInteger(PROP_LEVEL, -1);
			if (level < 0 || rates.length == 0) {
				return false;
			}
			return Math.random() * 100 < rates[Math.min(level, rates.length - 1)];
		}
	}
}
