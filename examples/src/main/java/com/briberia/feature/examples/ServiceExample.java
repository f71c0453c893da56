package com.briberia.feature.examples;

import com.briberia.densite.card.AMX3981.service.MTDensiteService_128;
import com.briberia.densite.card.AMX3981.ui.AMX3981_128;
import com.briberia.icontrol.service.MTGenProxy;

import java.awt.GraphicsEnvironment;
import java.util.Collection;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import net.jini.core.entry.Entry;
import net.jini.lookup.entry.UIDescriptor;

/**
 * Plays the platform's card manager and the AMX-3981 card for MTDensiteService_128: starts it with the
 * card's firmware version (the argument, 3.0.0 by default), prints its entries and initialization
 * commands, feeds the card's converter status, sets one converter as a client would, feeds the card's
 * metadata report and turns the timecode insertion off as a client would, and shows AMX3981_128 bound to
 * the service.
 */
public class ServiceExample {

	public static void main(String[] args) throws Exception {
		String firmware = args.length > 0 ? args[0] : "3.0.0";
		MTDensiteService_128 service = new MTDensiteService_128();
		// The card: prints what it gets, and answers a converter write (4231) with its new status (4230).
		service.setCardLink(command -> {
			System.out.println("to card: " + command);
			if (command.opcode == 4231)
				service.cardMessage(new byte[] { 16, -122, command.message[2] });
		});
		// The clients' proxy: prints each change the service publishes.
		MTGenProxy proxy = new MTGenProxy(service, new HashMap<Object, Object>()) {
			public void parametersChanged(Collection<?> keys) {
				for (Object key : keys)
					System.out.println("to clients: " + key + " = " + service.getParameter(key));
				super.parametersChanged(keys);
			}
		};
		service.addClient(proxy);

		System.out.println("-- start with firmware " + firmware);
		service.start(firmware);
		for (Entry entry : service.register()) {
			if (entry instanceof UIDescriptor) {
				UIDescriptor ui = (UIDescriptor) entry;
				System.out.println("entry: panel " + ui.role + ", class " + ((Class<?>) ui.factory.get()).getName());
			} else {
				System.out.println("entry: " + entry);
			}
		}
		System.out.println("-- initialization commands");
		service.initializeCard();
		System.out.println("-- the card reports its converters: 0x05, AES 1 and 3 off");
		service.cardMessage(new byte[] { 16, -122, 0x05 });
		System.out.println("-- a client turns the converter of AES 2 off");
		proxy.setParameter(MTDensiteService_128.AUD_SAMPLE_RATE_CONV_AES[1], "SET", Integer.valueOf(0));
		for (int i = 0; i < 8; i++)
			System.out.println("AES " + (i + 1) + " converter: "
					+ service.getParameter(MTDensiteService_128.AUD_SAMPLE_RATE_CONV_AES[i]));
		System.out.println("-- the card reports an SD input (4098), then timecode and AFD inserted on SD line 12 (4100)");
		service.cardMessage(new byte[] { 16, 2, 0 });
		service.cardMessage(new byte[] { 16, 4, 0x09, 12, 0, 12 });
		System.out.println("line insertion warning: " + service.getParameter("dWarningLineInsert"));
		System.out.println("-- a client turns timecode insertion off");
		proxy.setParameter("vTCOp", "SET", Integer.valueOf(0));
		System.out.println("line insertion warning: " + service.getParameter("dWarningLineInsert"));

		if (GraphicsEnvironment.isHeadless())
			return;
		SwingUtilities.invokeLater(() -> {
			AMX3981_128 panel = new AMX3981_128();
			panel.setProxy(proxy);
			JFrame frame = new JFrame("AMX-3981 (firmware " + firmware + ")");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.add(panel);
			frame.setSize(560, 300);
			frame.setVisible(true);
		});
	}
}
