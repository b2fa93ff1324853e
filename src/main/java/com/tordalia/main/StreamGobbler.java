package com.tordalia.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Drains a process stream on its own thread; str_out holds the whole text, line breaks kept.
 */
public class StreamGobbler extends Thread
{
	InputStream is;
	public String str_out = "";

	public StreamGobbler(InputStream is)
	{
		this.is = is;
	}

	@Override
	public void run()
	{
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line).append('\n');
			}
		}
		catch (IOException e) { }
		str_out = sb.toString();
	}
}
