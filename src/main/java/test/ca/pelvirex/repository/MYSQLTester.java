/*
 * Smoke test of the JDBC repository against a local MySQL database. It stores one new Person and
 * prints its key, then fetches every Person within the connection's transaction and removes each
 * one, printing its key.
 */
package test.ca.pelvirex.repository;

import ca.pelvirex.repository.ObjectRepositoryConnection;
import ca.pelvirex.repository.Repo;
import ca.pelvirex.repository.Transaction;
import ca.pelvirex.repository.jdbc.JDBCRepository;
import ca.pelvirex.repository.mapping.JSQLQuery;
import ca.pelvirex.repository.util.PersistentObject;

import java.util.List;

public class MYSQLTester
{
	public static void main(String[] args)
	{ try
	  { JDBCRepository repo = JDBCRepository.createFor("jdbc:mysql://localhost:3306/testdb", "tester", "tester");
	  	ObjectRepositoryConnection conn = repo.takeConnection();
	  	try
		  { Transaction tx = conn.getTransaction();
		  
		  	Person p = new Person("Alex", "Morgan", "here", "heresville", "12345");
		  	Repo.update(p);
		  	System.out.println("Stored as: "+ ((PersistentObject)p).getKey());
		  	
		  	List<Person> objs = JSQLQuery.getAllObjectsQuery(Person.class).getObjects(tx);
		  	if (objs.isEmpty())
		  		System.err.println("Unexpected empty");
		  	else
		  	{ for (Person curr: objs)
		  		{ Object currKey = ((PersistentObject)curr).getKey();
		  			Repo.remove(curr);
		  			System.out.println("Fetched and removed: "+ currKey);
		  		}
		  	}
		  }
		  finally
		  { conn.returnToRepository();
		  }  
	  }
	  catch (Exception e)
	  { e.printStackTrace();
	  }
	}
}
