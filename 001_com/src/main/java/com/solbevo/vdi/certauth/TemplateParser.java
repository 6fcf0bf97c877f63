package com.solbevo.vdi.certauth;

import com.solbevo.vdi.logger.Logger;

import java.security.InvalidParameterException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TemplateParser {

	private static final String PREFIX = "X509:";
	private static final String COLON = ":";

	/**
	 * Group 1 is the text between a pair of percent signs, e.g. "%A:1.2%" gives "A:1.2"; an
	 * unpaired percent sign matches nothing.
	 */
	private static final Pattern p = Pattern.compile("%([^%]*)%");
	private static final Logger log = Logger.getLogger(TemplateParser.class);

	/*
	 * Messy but this just goes from a string to a Class to give cleaner code
	 * later
	 */
	public void setMappers(List<String> markers, Set<CertFieldMapping> mappers) {
		// Built in a local set so that mappers only gains entries when every marker is valid; one
		// bad marker leaves mappers unchanged.
		Set<CertFieldMapping> myMappers = new HashSet<CertFieldMapping>();

		String oid;

		for (String s : markers) {
			oid = null;
			if (s.contains(COLON)) {
				// Splits at the first colon only; the marker keeps the colon and the rest is the
				// oid, e.g. "A:1.2.3" gives "A:" and "1.2.3".
				String[] split = s.split(COLON, 2);
				if (split.length != 2) {
					myMappers.clear();
					break;
				}

				s = split[0] + COLON;
				oid = split[1];
			}

			try {
				if (oid != null) {
					myMappers.add(new CertFieldMapping(CertFieldMapping.PlaceMarker.fromMarker(s), oid));
				} else {
					myMappers.add(new CertFieldMapping(CertFieldMapping.PlaceMarker.fromMarker(s)));
				}
			} catch (InvalidParameterException | UnsupportedOperationException e) {
				myMappers.clear();
				break;
			}
		}

		if (!myMappers.isEmpty()) {
			mappers.addAll(myMappers);
		}

		log.debug("Setting mappers:{}", mappers);
	}

	/*
	 * Check there is at least one entry in the array that is an X509
	 * certificate and derive a list of markers which we will need to check
	 * before any CBA call
	 */
	public void setTemplates(Set<String> templates, List<String> activeTemplates, List<String> activeMarkers) {
		// Both output lists are cleared first, so they reflect only the templates passed in this
		// call.
		activeMarkers.clear();
		activeTemplates.clear();

		String oid;
		String g;

		for (String t : templates) {
			if (t.startsWith(PREFIX)) {
				Set<String> myMarkers = new HashSet<String>();

				// Find the placeMarkers
				Matcher m = p.matcher(t);
				while (m.find()) {
					oid = null;

					g = m.group(1); // Just the contents, no % signs
					if (g.contains(COLON)) {
						String[] split = g.split(":", 2);
						if (split.length != 2) {
							myMarkers.clear();
							break;
						}

						g = split[0] + COLON;
						oid = split[1];
					}

					try {
						CertFieldMapping.PlaceMarker.checkMarker(g);
						if (oid != null) {
							// Stored as marker and oid rejoined, e.g. "A:" and "1.2" give "A:1.2".
							myMarkers.add(String.join("", g, oid));
						} else {
							myMarkers.add(g);
						}
					} catch (InvalidParameterException | UnsupportedOperationException e) {
						// One invalid marker drops the whole template, while markers already taken
						// from earlier templates stay.
						myMarkers.clear();
						break;
					}
				}

				// We need both an active template AND a non-zero set of
				// active markers
				if (!myMarkers.isEmpty()) {
					activeMarkers.addAll(myMarkers);
					activeTemplates.add(t);
				}

				log.debug("markers:{}", activeMarkers);
			}
		}

	}

}
