/*
 * Walks through the object repository using Person records as sample data. With no arguments, main
 * runs connect, create, fetch and delete in that order; otherwise it runs only the step named by
 * the first argument. The steps share only what is stored, so fetch and delete find records only
 * after create has run. The fetch step shows list, iterator, paged, field-matched, ordered and raw
 * SQL suffix queries.
 */
package test.ca.pelvirex.repository;

import ca.pelvirex.java.collection.SubList;
import ca.pelvirex.java.log.LogManager;
import ca.pelvirex.repository.NoSuchObjectException;
import ca.pelvirex.repository.ObjectRepository;
import ca.pelvirex.repository.ObjectRepositoryConnection;
import ca.pelvirex.repository.Repo;
import ca.pelvirex.repository.RepositoryManager;
import ca.pelvirex.repository.ResultIterator;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.basic.query.JSQLClassQuery;
import ca.pelvirex.repository.mapping.JSQLClassMapping;
import ca.pelvirex.repository.mapping.JSQLFieldMapping;
import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.repository.query.QueryContext;

import java.util.List;

import org.apache.log4j.Logger;

public class Tutorial
{
	protected static Logger log = LogManager.getLogger(Tutorial.class);
	
	
	public static void main(String[] args)
	{ if (args.length == 0)
	  { System.out.println("Running all functions.  Run with --help for operations.");
	    doConnect();
		  doCreate();
		  doFetch();
		  doDelete();
	  }
		else if (args[0].equals("connect"))
		{ doConnect();
		}
		else if (args[0].equals("create"))
		{ doCreate();
		}
		else if (args[0].equals("fetch"))
		{ doFetch();
		}
		else if (args[0].equals("delete"))
		{ doDelete();
		}
		else
		{ System.out.println("Expected an argument.  One of: connect, create, fetch, delete");
		  System.exit(-1);
		}
		
		System.exit(0);
	}
	
	private static void doConnect()
	{ System.out.println("-- Connecting --");
		Transaction tx = null;
	  ObjectRepository repo = null;
	  ObjectRepositoryConnection conn = null;
	  try
	  { repo = RepositoryManager.getRepository();
	  	conn = repo.takeConnection();
	  	tx = conn.getTransaction();
	  	
	  	log.info("The repository is ready to be used!");
	  	tx.commitTransaction();
	  }
	  catch (Throwable t)
	  { log.error("Error during run", t);
	  	// A rollback is attempted only if a transaction was obtained before the failure.
	  	if (tx != null)
		  	tx.rollbackTransaction();
	  	return;
	  }
	  finally
	  { if (repo != null)
	  		repo.returnConnection(conn);
	  }
	}
	
	private static void doCreate()
	{ Person alex = new Person("Alex", "Morgan", "36 End of Internet Cl.", "Noosphere", "T4C 4C4");
		alex.setHeightInCMs(185);
	  Person ben = new Person("Ben", "Yeardly", "420 Green Loop", "Sloquet Hotsprings", "T4C 0C0");
	  ben.setHeightInCMs(175);
	  // Two records share a last name and address, which the lastName query and the two-field
	  // query in doFetch depend on.
	  Person john = new Person("John", "Smith", "123 Here Cres.", "Heresville", "910222"); 
	  john.setHeightInCMs(180);
	  Person mary = new Person("Mary", "Smith", "123 Here Cres.", "Heresville", "910222");
	  // With heights of 185, 175, 180 and 155, the >=180 suffix query in doFetch matches two of
	  // the four records.
	  mary.setHeightInCMs(155);
	  
	  Repo.update(alex);
	  Repo.update(ben);
	  Repo.update(john);
	  Repo.update(mary);
	  
	  log.info("Created objects!");
	}
	
	private static void doFetch()
	{ System.out.println("-- Fetching Objects --");
		
		System.out.println("\nFetch into list");
		List<Person> people = JSQLQuery.getAllObjectsQuery(Person.class).getObjects();
		for (Person p: people)
		{ System.out.println(p);
		}
		
		
		System.out.println("\nFetch and iterate");
		ResultIterator<Person> peopleI = JSQLQuery.getAllObjectsQuery(Person.class).getObjectIterator();
		while (peopleI.hasNext())
		{ Person p = peopleI.next();
		  System.out.println(p);
		}
		
		System.out.println("\nFetch and page");
		// The SubList reports how many records came back, the size of the whole set and the start
		// position it used.
		SubList<Person> somePeople = JSQLQuery.getAllObjectsQuery(Person.class).getObjects(2, 2);
		System.out.println("\nFetched "+ somePeople.size()+ " people of: "+ somePeople.getSuperSetSize()+ " from index: "+ somePeople.getStartPos());
		for (Person p: somePeople)
		{ System.out.println(p);
		}
		
		System.out.println("\nFetch all and page");
		SubList<Person> allPeople = JSQLQuery.getAllObjectsQuery(Person.class).getObjects(0, -1);
		for (Person p: allPeople)
		{ System.out.println(p);
		}
		
		System.out.println("\nFetch Smith by lastName field.");
		List<Person> smiths = JSQLQuery.getObjectByFieldQuery(Person.class, "lastName", "Smith").getObjects();
		for (Person p: smiths)
		{ System.out.println(p);
		}
		
		System.out.println("\nFetch John Smith by firstName and lastName fields.");
		// The arrays pair field names with values by position, and getObject throws
		// NoSuchObjectException when no record matches both.
		try
		{ Person johnSmith = JSQLQuery.getObjectByFieldsQuery(Person.class, 
																												 new String[]{"firstName", "lastName"}, 
																												 new Object[]{"John", "Smith"})
																												 .getObject();
			System.out.println(johnSmith);
		}
		catch (NoSuchObjectException e)
		{ System.err.println("No John Smith");
		}
		
		
		System.out.println("Fetching Persons ordered by Last Name");
		QueryContext ctx = JSQLQuery.getAllObjectsQuery(Person.class);
		// Results are ordered by last name, with first name breaking ties between equal last
		// names.
		ctx.setOrderFields(new QueryContext.OrderField[] 
		 {new QueryContext.OrderField("lastName", QueryContext.OrderField.Ordering.ASCENDING),
			new QueryContext.OrderField("firstName", QueryContext.OrderField.Ordering.ASCENDING)
		 });
		 
		people = ctx.getObjects();
		
		for (Person p: people)
		{	System.out.println(p);
		}
		
		
		System.out.println("Fetching tall people using SQL suffix");
		JSQLClassQuery q = new JSQLClassQuery(Person.class);
		JSQLClassMapping m = q.getClassMapping();
		JSQLFieldMapping fm = m.getJSQLFieldMapping("heightInCMs");
		// The suffix is raw SQL, so the heightInCMs field is mapped to its column and prefixed
		// with the table abbreviation the class query uses, which gives a condition of the form
		// abbreviation.column>=180.
		String sql = m.getSQLTableAbbreviation()+"."+ fm.column.name +">=180";
		q.setQuerySuffix(sql);
		List<Person> tallPeople = q.createContext().getObjects();
		for (Person p: tallPeople)
		{	System.out.println(p);
		}
	}
	
	private static void doDelete()
	{ System.out.println("Removing Mary");
		try
		{ Person mary = JSQLQuery.getObjectByFieldQuery(Person.class, "firstName", "Mary").getObject();
		  Repo.remove(mary);
		  System.out.println("Mary was removed");
	  }
	  catch (NoSuchObjectException e)
	  { System.err.println("There is no Mary!");
	  }
		
		System.out.println("Removing all other Person objects");
		JSQLQuery.deleteObjects(Person.class);
		System.out.println("All Person objects were removed.");
	}
}
