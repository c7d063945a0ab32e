/*
 * Copies every line of the reader given at construction to the response, one per line and
 * unchanged, as text/html with no download file name. write reads the reader to its end without
 * closing it, so an instance serves one write.
 */
package ca.pelvirex.log;

import ca.pelvirex.web.QueryParams;
import ca.pelvirex.web.WebException;
import ca.pelvirex.web.stream.ResultWriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Element;

public
class HTMLResultWriter implements ResultWriter 
{
	private BufferedReader in;

	public HTMLResultWriter(BufferedReader in)
	{
		this.in = in;
	}

	@Override
	public String getContentType() {
		return "text/html";
	}

	@Override
	public String getFilename() {
		return null;
	}

	@Override
	public void write(PrintWriter out, Element streamElem, QueryParams params)
			throws WebException, IOException {
		for (String read = in.readLine(); read != null; read=in.readLine())
		{
			out.println(read);
		}
		
	}
}
