/*
 * Reads a process stream line by line on its own thread and, once the stream ends or a read fails,
 * publishes the trimmed lines in strList for a caller that has joined the thread.
 */
package com.tordalia.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Drains a process stream on its own thread; strList holds one entry per line.
 */
public class StreamGobbler2 extends Thread
{
	InputStream is;
	public List<String> strList = new ArrayList<String>();

	public StreamGobbler2(InputStream is)
	{
		this.is = is;
	}

	@Override
	public void run()
	{
		List<String> lines = new ArrayList<String>();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = br.readLine()) != null) {
				lines.add(line.trim());
			}
		}
		catch (IOException e) { }
		// The list is swapped in only after the loop, so strList stays empty while reading; an
		// IOException keeps the lines read before it.
		strList = lines;
	}
}
