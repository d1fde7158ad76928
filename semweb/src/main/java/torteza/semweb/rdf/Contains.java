/*
 * Reads a model and a list of triples as a pair from its two input pins, checks whether the model
 * contains all or any of those triples, and writes the Boolean answer. The list is wrapped in an
 * inner StmtIterator that turns each Triple into a Statement of that model only when Jena's
 * containsAll or containsAny reaches it. Bad input is reported through temporaryException and that
 * pair is skipped. The loop ends when a pin read or write fails, and init must run first because
 * it sets the mode that execute reads.
 */
package torteza.semweb.rdf;

import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.util.iterator.ClosableIterator;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;
import com.hp.hpl.jena.util.iterator.Filter;
import com.hp.hpl.jena.util.iterator.Map1;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import torteza.core.DataObject;
import torteza.core.InputPin;
import torteza.core.OutputPin;
import torteza.core.exceptions.ConverterException;
import torteza.core.exceptions.NodeInitException;
import torteza.core.exceptions.NodeRuntimeException;
import torteza.core.exceptions.NodeShutdownException;
import torteza.core.exceptions.PinReadException;
import torteza.core.exceptions.PinWriteException;

/** 
 * <p>This node checks whether a given model contains a Jena graph
 * triple or set of triples.</p>
 * 
 */
public class Contains extends torteza.core.Node
{

    private static final long serialVersionUID = 4848699696096906206L;

    /**
     * The order is part of the configuration, since the stored value is an index: index 0 selects
     * containsAll, and any other index selects containsAny.
     */
    private static final String[] MODES = {"all triples", "any triple"};

    /**
     * Transient and filled from the configuration in init, so it is not serialized with the node.
     */
    private transient int mode;

    private InputPin inputModel;

    private InputPin inputTriples;

    private OutputPin outputContains;

    /**
     * <p>Creates the node.</p>
     */
    public Contains()
    {
	// The default index 0 means "all triples".
	configuration.put("Check for", 0, MODES);

	inputModel = new InputPin("Model", Model.class);
	// Declared only as a List; whether each element is a Triple is checked later, when the
	// iterator reaches that element.
	inputTriples = new InputPin("Triples", List.class);
	outputContains = new OutputPin("Contains", Boolean.class);
	addPin(inputModel);
	addPin(inputTriples);
	addPin(outputContains);
    }

    /* (non-Javadoc)
     * @see torteza.core.Node#init()
     */
    public void init() throws NodeInitException
    {
	// Read once per init, so a change to the configuration takes effect only at the next init.
	mode = configuration.getNumber("Check for").intValue();
    }

    /* (non-Javadoc)
     * @see torteza.core.Node#execute()
     */
    public void execute() throws NodeRuntimeException
    {
	// Each pass consumes exactly one model and one triple list.
	while (true)
	{
	    Model model;
	    List triples;
	    try
	    {
		// Both inputs are read before either converts, so a conversion failure skips the whole
		// pass and the two inputs stay in step.
		DataObject input1 = inputModel.readObject(), input2 = inputTriples.readObject();
		model = input1.as(Model.class);
		triples = input2.as(List.class);
	    }
	    catch (PinReadException ex)
	    {
		// A failed read, for example on a closed input, ends the node instead of retrying.
		return;
	    }
	    catch (ConverterException ex)
	    {
		temporaryException("Invalid data (" + ex.getMessage() + ").");
		continue;
	    }

	    // A new wrapper is built on each pass because it holds a one-shot iterator over this
	    // pass's list.
	    StmtIterator statements = new TripleListStmtIterator(model, triples);

	    Boolean contains;
	    try
	    {
		// If the list holds two triples and the model contains only one of them, mode 0 writes
		// false and the other mode writes true.
		if (mode == 0) contains = new Boolean(model.containsAll(statements));
		else contains = new Boolean(model.containsAny(statements));
	    }
	    catch (NoSuchElementException ex)
	    {
		// A list element that is not a Triple is reported and this pass is skipped.
		temporaryException(ex.getMessage());
		continue;
	    }

	    try
	    {
		outputContains.writeObject(new DataObject(contains));
	    }
	    catch (PinWriteException ex)
	    {
		// A failed write ends the node, and the result of this pass is lost.
		return;
	    }
	}
    }

    /* (non-Javadoc)
     * @see torteza.core.Node#shutdown()
     */
    public void shutdown() throws NodeShutdownException
    {
    }

    /**
     * Adapts the triple list to Jena's StmtIterator so the model's contains checks can walk it,
     * converting each element only when it is reached.
     */
    private class TripleListStmtIterator implements StmtIterator
    {

	private Model model;

	/**
	 * Iterates over the caller's own list, so remove() and removeNext() delete elements from that
	 * list.
	 */
	private Iterator iterator;

	public TripleListStmtIterator(Model model, List triples)
	{
	    this.model = model;
	    iterator = triples.iterator();
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.rdf.model.StmtIterator#close()
	 */
	public void close()
	{
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.rdf.model.StmtIterator#nextStatement()
	 */
	public Statement nextStatement() throws NoSuchElementException
	{
	    Triple triple;
	    try
	    {
		// A wrong element type becomes a NoSuchElementException, the one failure that execute
		// catches around the contains call; the end of the list raises the same type.
		triple = (Triple) iterator.next();
	    }
	    catch (ClassCastException ex)
	    {
		throw new NoSuchElementException("Wrong data in triple list.");
	    }
	    // Binds the graph triple to this model, giving a Statement that the model's contains
	    // methods can test.
	    return model.asStatement(triple);
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.rdf.model.StmtIterator#toList()
	 */
	public List toList()
	{
	    // Drains the remaining elements, so the iterator is exhausted afterwards.
	    ArrayList list = new ArrayList();
	    while (hasNext())
	    {
		list.add(nextStatement());
	    }
	    return list;
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.rdf.model.StmtIterator#toSet()
	 */
	public Set toSet()
	{
	    // Like toList, this drains the iterator, and duplicate statements collapse into one set
	    // entry.
	    HashSet set = new HashSet();
	    while (hasNext())
	    {
		set.add(nextStatement());
	    }
	    return set;
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.util.iterator.ExtendedIterator#andThen(com.hp.hpl.jena.util.iterator.ClosableIterator)
	 */
	public ExtendedIterator andThen(ClosableIterator other)
	{
	    return null;
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.util.iterator.ExtendedIterator#filterKeep(com.hp.hpl.jena.util.iterator.Filter)
	 */
	public ExtendedIterator filterKeep(Filter filter)
	{
	    return null;
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.util.iterator.ExtendedIterator#filterDrop(com.hp.hpl.jena.util.iterator.Filter)
	 */
	public ExtendedIterator filterDrop(Filter filter)
	{
	    return null;
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.util.iterator.ExtendedIterator#mapWith(com.hp.hpl.jena.util.iterator.Map1)
	 */
	public ExtendedIterator mapWith(Map1 map)
	{
	    return null;
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.jena.util.iterator.ExtendedIterator#removeNext()
	 */
	public Object removeNext()
	{
	    // Fetches the next element and then deletes it from the underlying list.
	    Object object = next();
	    remove();
	    return object;
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#hasNext()
	 */
	public boolean hasNext()
	{
	    // Ends when the wrapped list iterator ends; there is no look-ahead and no filtering.
	    return iterator.hasNext();
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#next()
	 */
	public Object next()
	{
	    // Routed through nextStatement so both access paths apply the same cast and the same
	    // conversion.
	    return nextStatement();
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#remove()
	 */
	public void remove()
	{
	    iterator.remove();
	}
    }
}
