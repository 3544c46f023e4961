/*
 * Converts between millilitres and US fluid ounces, and between grams and avoirdupois ounces.
 */
package cz.ixvofen.babyfeed.utils;

public class USUnits {
	
	private static final double m_oz2ml = 29.57353;
	public static double oz2ml(double oz) {
		return oz * m_oz2ml;
	}
	
	public static double ml2oz(double ml) {
		return ml / m_oz2ml;
	}

	private static final double m_oz2g = 28.349523125;
	public static double oz2g(double oz) {
		return oz * m_oz2g;
	}

	public static double g2oz(double g) {
		return g / m_oz2g;
	}

	/**
	 * Treats one gram as one millilitre, as for water. For example, 1 oz by weight is 28.35 g,
	 * which is about 0.959 fl oz.
	 */
	public static double weightOz2volumeOz(double woz) {
		return ( woz * m_oz2g )/ m_oz2ml;
	}
	
	public static double volumeOz2weightOz(double voz) {
		return ( voz * m_oz2ml ) / m_oz2g;
	}
	

}
