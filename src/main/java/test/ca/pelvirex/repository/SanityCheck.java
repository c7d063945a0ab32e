/*
 * Opens the local Derby database and prints every row of class_schema_info as "id: class name
 * (version)", one per line, as a check that it can be connected to and read.
 */
package test.ca.pelvirex.repository;

import ca.pelvirex.java.db.DBUtil;
import ca.pelvirex.java.log.LogManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class SanityCheck
{
	private static Logger log = LogManager.getLogger(SanityCheck.class);
	
	public static void main(String[] args)
	{ String url = "jdbc:derby:database/derbydb";
	  String user = null;
	  String pass = null;
	  
	  try
	  { Connection conn = DBUtil.connectSafe(url, user, pass);
	  	
	  	String sql = "select id,class_name,version from class_schema_info";
	  	System.out.println("Getting ClassSchemaInfo with: "+ sql);
	  	PreparedStatement stmt = conn.prepareStatement(sql);
	  	ResultSet rs = stmt.executeQuery();
	  	while (rs.next())
	  	{ Long id = rs.getLong(1);
	  		String className = rs.getString(2);
	  		Long version = rs.getLong(3);
	  		
	  		System.out.println(id+": "+ className+ " ("+ version+")");
	  	}
	  }
	  catch (Exception e)
	  { e.printStackTrace();
	  }
	}

}
