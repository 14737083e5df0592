package com.jalvinor.japedo.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinor.japedo.model.db.Sequence;
import com.jalvinor.japedo.model.jpa.IdGenerator;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaPersistenceUnit;
import com.jalvinor.japedo.out.html.AbstractHtmlFactory;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

/**
 * Ein in einer Applikation definierter Fehler.
 *
 */
public class AnalyzeError implements Serializable, Comparable<AnalyzeError> {

	private final static long serialVersionUID = 1L;

	private static final Logger LOG = Logger.getLogger(AnalyzeError.class.getName());

	/**
	 * JSON uses the short names id, nr, te and pa. error and oldFormatParams are not written.
	 */
	@JsonProperty("id")
	private int id;

	@JsonProperty("nr")
	private String absHashcode;

	@JsonIgnore
	private ErrorType error;

	@JsonProperty("te")
	private String text;

	/**
	 * Parameter im neuen Format.
	 */
	@JsonProperty("pa")
	private Map<String, String> params = new LinkedHashMap<>();

	/**
	 * Parameter im alten Format.
	 */
	@JsonIgnore
	private List<AnalyzeErrorParameter> oldFormatParams = new ArrayList<>();

	public AnalyzeError() {
	}

	/**
	 * Erzeugt einen neuen Fehler.
	 *
	 * @param errorType Fehlertyp
	 * @param rawText unformatierter Text
	 */
	public AnalyzeError(final ErrorType errorType, final String rawText) {
		this.id = errorType.getId();
		this.error = errorType;
		this.text = AbstractHtmlFactory.sanitizeJavascript(rawText);
		// Computed last, because the hash is built from the error type and the text.
		this.absHashcode = absoluteHashCode();
	}

	/**
	 * Erzeugt einen neuen Fehler.
	 *
	 * @param errorType Fehlertyp
	 * @param rawText unformatierter Text
	 * @param parameters Parameter
	 */
	public AnalyzeError(final ErrorType errorType, final String rawText, final Map<Object, String> parameters) {
		this.id = errorType.getId();
		this.error = errorType;
		this.text = AbstractHtmlFactory.sanitizeJavascript(rawText);

		if (parameters != null) {
			for (final Map.Entry<Object, String> entry : parameters.entrySet()) {
				// A String key is a new-format parameter name. Any other key is cast to
				// AnalyzeErrorParameter, and only the key is kept, so the map value is dropped.
				// Other key types throw ClassCastException.
				if (entry.getKey() instanceof String) {
					// new format
					this.params.put((String) entry.getKey(), entry.getValue());
				} else {
					// old format
					this.oldFormatParams.add((AnalyzeErrorParameter) entry.getKey());
				}
			}
		}

		// Computed only after the parameters are filled, because getFullText depends on them.
		this.absHashcode = absoluteHashCode();
	}

	/**
	 * Erzeugt einen neuen Fehler.
	 *
	 * @param errorName Fehlername
	 * @param level Fehlerlevel
	 * @param description Beschreibung
	 * @param solution Solution
	 * @param info Infotext
	 * @param parameters Parameter
	 */
	public AnalyzeError(final String errorName, final ErrorLevel level, final String description, final String solution,
							final MessageFormat info, final Map<Object, String> parameters) {
		// toPattern passes on the raw pattern with its placeholders still in place. A null info
		// throws NullPointerException.
		this(new ErrorType(errorName, level, description, solution), info.toPattern(), parameters);
	}

	/**
	 * Gets the Error area of this Error as {@link ErrorType}.
	 *
	 * @return error area
	 */
	public ErrorType getPersistenceError() {
		return error;
	}

	/**
	 * Setzt den Error area.
	 *
	 * @param errorType Error area
	 */
	public void setPersistenceError(final ErrorType errorType) {
		error = errorType;
	}

	/**
	 * A string which is used for comparison this error of others.
	 *
	 * @return string for comparison
	 */
	public String getCompareString() {
		// The level ordinal comes first, so sorting groups errors by level, then by name, then by
		// the formatted text. error must be set, otherwise this throws NullPointerException.
		return String.valueOf(error.getLevel().ordinal()) + error.getName() + getFullText();
	}

	/**
	 * Liefert den immer positiven Hashcode der Infomessage.
	 *
	 * @return hashcode von {@link #getCompareString() }
	 */
	public String absoluteHashCode() {
		// A negative hash is written as its magnitude plus "n", for example -5 becomes "5n". This
		// keeps the value free of a minus sign while staying distinct from 5.
		final int hc = getCompareString().hashCode();
		if (hc >= 0) {
			return String.valueOf(hc);
		} else {
			return String.valueOf(Math.abs(hc)) + "n";
		}
	}

	/**
	 * Gets the unformatted text.
	 *
	 * @return uformatted text.
	 */
	public String getText() {
		return text;
	}

	/**
	 * Liefert den formatierten Text. Parameter werden ersetzt.
	 *
	 * @return formatted text
	 */
	public String getFullText() {
		// New-format parameters take precedence. Old-format parameters are used only when there
		// are none. New-format names fill the placeholders in insertion order, so {0} is the
		// first name.
		if (!params.isEmpty()) {
			return MessageFormat.format(text, params.keySet().toArray());
		}

		if (!oldFormatParams.isEmpty()) {
			// Old-format parameters fill the placeholders in list order by name, so {0} is the
			// first parameter's name.
			return MessageFormat.format(text, oldFormatParams.stream().map(p -> p.getName()).toArray());
		}

		return text;
	}

	@Override
	public int hashCode() {
		return Objects.hash(error, getFullText());
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final AnalyzeError other = (AnalyzeError) obj;
		// Errors are equal only when they share the same ErrorType instance, not just an equal
		// one, and their formatted texts match.
		return error == other.error && Objects.equals(this.getFullText(), other.getFullText());
	}

	@Override
	public int compareTo(final AnalyzeError o) {
		if (o == null) {
			return 0;
		}
		return this.getCompareString().compareTo(o.getCompareString());
	}

	/**
	 * Wandelt die Simple Java Application Objekte in string IDs um, die für die Ausgabe auf dem Frontend verwendet werden.
	 *
	 * @param javaApp Applikation
	 */
	public void prepareForJson(final JpaApplication javaApp) {
		// Parameter ersetzen, Objekte durch jeweilige ID ersetzen
		for (final Map.Entry<String, String> entry : params.entrySet()) {
			// setValue changes values in place without altering the map structure, so editing
			// during iteration is allowed.
			entry.setValue(resolveId(javaApp, entry));
		}

		// Runs after resolution, so old-format ids are not passed through resolveId. They are
		// copied into params because oldFormatParams is not written to JSON. A name already present in
		// params is overwritten.
		for (final AnalyzeErrorParameter param : oldFormatParams) {
			params.put(param.getName(), param.getId());
		}
	}

	private String resolveId(final JpaApplication javaApp, final Map.Entry<String, String> entry) {
		// Switching on a null value throws NullPointerException, so every new-format value must be
		// set.
		switch (entry.getValue()) {
			case "jp":
				return "jp" + javaApp.getJpaKeys().get(entry.getKey());
			// If no persistence unit matches, the key is looked up as a database object instead.
			case "pu":
				final JpaPersistenceUnit pu = javaApp.getPersistenceUnits().get(entry.getKey());
				if (pu != null) {
					return "pu" + pu.getId();
				}
				// falls through to the database lookup
			case "db":
				return "db" + javaApp.getDatabase().findId(entry.getKey());
			// If no id generator matches, the key is looked up as a sequence instead. If that also
			// fails, the method returns null.
			case "ge":
				final IdGenerator idGenerator = javaApp.getIdGenerators().get(entry.getKey());
				if (idGenerator != null) {
					return "ge" + idGenerator.getId();
				}
				// falls through to the sequence lookup
			case "se":
				final Sequence seq = javaApp.getDatabase().getSequences().get(entry.getKey());
				if (seq != null) {
					return "se" + seq.getId();
				}
		}

		return null;
	}

	/**
	 * Setzt den unformatierter Text.
	 *
	 * @param text unformatierter Text
	 */
	public void setText(final String text) {
		this.text = text;
	}

	public String getAbsHashcode() {
		return absHashcode;
	}

	public int getId() {
		return id;
	}

}
