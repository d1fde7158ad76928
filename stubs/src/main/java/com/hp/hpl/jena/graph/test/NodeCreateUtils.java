package com.hp.hpl.jena.graph.test;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.rdf.model.AnonId;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.shared.PrefixMapping;

/**
 * STAND-IN for the class of this name in Jena 2.5's test jar, which no registry serves (the one
 * in Jena 2.6.4's test jar needs classes 2.5.7 lacks). Jena 2.5.7's Node.create(String),
 * Node.create(PrefixMapping, String) and Triple.create(...) call it to read a node from its short
 * written form; written from those callers.
 */
public class NodeCreateUtils {

	/** Reads a node, expanding prefix:local names through the standard prefixes. */
	public static Node create(String x) {
		return create(PrefixMapping.Standard, x);
	}

	/**
	 * Reads a node: 'text' or "text" is a literal, followed by a language tag ('chat'fr) or by ^^
	 * and a datatype; a leading digit a number typed xsd:integer, or xsd:decimal with a point;
	 * _label a blank node; ?name a variable; anything else a URI, prefix:local expanded through pm.
	 */
	public static Node create(PrefixMapping pm, String x) {
		if (x.length() == 0)
			throw new JenaException("Empty node string.");
		char first = x.charAt(0);
		if (first == '\'' || first == '"') {
			int end = x.lastIndexOf(first);
			if (end == 0)
				throw new JenaException("Unterminated literal: " + x);
			String text = x.substring(1, end), rest = x.substring(end + 1);
			if (rest.startsWith("^^"))
				return Node.createLiteral(text, "", Node.getType(pm.expandPrefix(rest.substring(2))));
			return Node.createLiteral(text, rest, false);
		}
		if (Character.isDigit(first))
			return Node.createLiteral(x, "", x.indexOf('.') < 0 ? XSDDatatype.XSDinteger : XSDDatatype.XSDdecimal);
		if (first == '_')
			return Node.createAnon(new AnonId(x.substring(1)));
		if (first == '?')
			return Node.createVariable(x.substring(1));
		return Node.createURI(pm.expandPrefix(x));
	}
}
