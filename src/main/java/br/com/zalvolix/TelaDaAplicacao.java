/*
 * Builds a fixed-size Swing window where the user picks a serial port, a baud rate and flash and
 * EEPROM image files, then starts an update through SerialComm. Chosen files are written straight
 * into static fields of SerialComm, and the update button opens a connection on a fresh SerialComm
 * with the selected port and baud strings. The status widgets are held in static fields so that
 * other code can write log lines, version and serial labels, status text and progress through
 * static methods without a frame reference. enableGui and disableGui switch the inputs on and off
 * around that work.
 */
package br.com.zalvolix;

import gnu.io.PortInUseException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.eclipse.wb.swing.FocusTraversalOnArray;

/**
 * Main window. Each constructor call reassigns the static widget fields, so the static methods act
 * on the components of the most recently built instance.
 */
public class TelaDaAplicacao extends JFrame {

	private JPanel contentPane;
	private JTextField pathToFlashFile;
	private JTextField pathToEepromFile;
	private JFileChooser fileChooser;
	/**
	 * Static so that the static helpers below can reach the widgets; they are null until a
	 * constructor has run, and calling a helper before that throws NullPointerException.
	 */
	private static JComboBox comboSerialPort;
	private static JComboBox comboBaudrate;
	private static JTextArea textArea;
	private static JLabel labelFirmwareVersionValue;
	private static JLabel labelSerialNumberValue;
	private static JLabel labelProcessStatus;
	private static JLabel labelBootloaderVersionValue;
	/**
	 * Package-visible as well as static, so classes in this package can reach the bar directly; it
	 * is also written through updateProgressBarValue.
	 */
	static JProgressBar progressBar;
	private static JButton buttonUpdate;
	private static JButton buttonSearchFlashFile;
	private static JButton buttonSearchEepromFile;
	/**
	 * Used here only to list ports in the constructor; the update button connects through a
	 * separate new SerialComm.
	 */
	private SerialComm serialComm = new SerialComm();

	public static void main(String[] args) {
		// This instance is built but never shown; mostraTelaDaAplicacao builds and shows a second
		// frame, and because that constructor runs last, the static fields point at the visible
		// window.
		new TelaDaAplicacao().mostraTelaDaAplicacao();
	}

	public void mostraTelaDaAplicacao() {
		EventQueue.invokeLater(new Runnable() {
			public void run() {

				try {
					// Built on the event dispatch thread, as Swing requires for creating
					// components.
					TelaDaAplicacao frame = new TelaDaAplicacao();
					Dimension screenSize = Toolkit.getDefaultToolkit()
							.getScreenSize();
					// Centers the frame with integer division, e.g. a 1920x1080 screen and a
					// 450x405 frame give (735, 337).
					frame.setLocation(
							(screenSize.width - frame.getWidth()) / 2,
							(screenSize.height - frame.getHeight()) / 2);
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Cria a interface para o usuário.
	 */
	public TelaDaAplicacao() {
		setResizable(false);
		setTitle("TPT UPDATE v2");
		setIconImage(Toolkit.getDefaultToolkit().getImage(
				TelaDaAplicacao.class.getResource("/imgs/nonus_logo.jpg")));
		setFont(new Font("Calibri", Font.PLAIN, 12));
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// The 450x405 size matches the absolute child bounds below; with a null layout and
		// resizing disabled nothing repositions the children.
		setBounds(100, 100, 450, 405);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(null);

		JLabel labelSerialPort = new JLabel("Porta Serial:");
		labelSerialPort.setFont(new Font("Calibri", Font.PLAIN, 12));
		labelSerialPort.setBounds(10, 11, 66, 14);
		contentPane.add(labelSerialPort);

		comboSerialPort = new JComboBox();
		comboSerialPort.setFont(new Font("Calibri", Font.PLAIN, 12));
		comboSerialPort.setBounds(80, 8, 65, 20);
		// The port list is filled once, at construction; ports that appear later are not listed
		// until a new window is built.
		List<String> portas = serialComm.getPorts();
		for (String comm : portas) {
			comboSerialPort.addItem(comm);
		}
		contentPane.add(comboSerialPort);

		JLabel labelBaudRate = new JLabel("Taxa de Transmissão:");
		labelBaudRate.setFont(new Font("Calibri", Font.PLAIN, 12));
		labelBaudRate.setBounds(10, 36, 123, 14);
		contentPane.add(labelBaudRate);

		comboBaudrate = new JComboBox();
		// Rates are kept as strings and passed unchanged to connect.
		comboBaudrate.setModel(new DefaultComboBoxModel(new String[] { "9600",
				"19200", "38400", "57600", "115200" }));
		comboBaudrate.setFont(new Font("Calibri", Font.PLAIN, 12));
		comboBaudrate.setBounds(135, 33, 65, 20);
		contentPane.add(comboBaudrate);

		JLabel labelFlashFile = new JLabel("Arquivo Flash   :");
		labelFlashFile.setFont(new Font("Calibri", Font.PLAIN, 12));
		labelFlashFile.setBounds(10, 61, 88, 14);
		contentPane.add(labelFlashFile);

		pathToFlashFile = new JTextField();
		pathToFlashFile.setEditable(false);
		pathToFlashFile.setFont(new Font("Calibri", Font.PLAIN, 12));
		pathToFlashFile.setToolTipText("");
		pathToFlashFile.setBounds(100, 57, 255, 20);
		contentPane.add(pathToFlashFile);
		pathToFlashFile.setColumns(10);

		// Inicia o fileChooser na Area de Trabalho
		fileChooser = new JFileChooser(new File(System.getProperty("user.home"), "Desktop"));
		// Both Procurar buttons share this chooser, so the second dialog opens in the directory
		// where the last one was left.
		fileChooser.setDialogTitle("Selecione o arquivo");
		fileChooser.setFileFilter(new MyCustomFilter());

		// Aciona o JFileChooser para procurar o caminho para o arquivo
		buttonSearchFlashFile = new JButton("Procurar");
		buttonSearchFlashFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				int result = fileChooser.showOpenDialog(contentPane);
				// Besides cancel and approve, an error result falls through both checks and
				// changes nothing.
				if (result == JFileChooser.CANCEL_OPTION) {
					return;
				}
				if (result == JFileChooser.APPROVE_OPTION) {
					// Seta o caminho do arquivo flash
					File flashFile = fileChooser.getSelectedFile();
					// The chosen file goes into a static SerialComm field, which is where the
					// update reads it from; the text field is display only.
					SerialComm.fileFlash = new File(flashFile.getPath());
					// Exibe na interface o caminho do arquivo
					pathToFlashFile.setText(flashFile.getPath());
				}
			}
		});
		buttonSearchFlashFile.setFont(new Font("Calibri", Font.PLAIN, 12));
		buttonSearchFlashFile.setBounds(358, 57, 76, 20);
		contentPane.add(buttonSearchFlashFile);

		JLabel labelEepromFile = new JLabel("Arquivo Eeprom:");
		labelEepromFile.setFont(new Font("Calibri", Font.PLAIN, 12));
		labelEepromFile.setBounds(10, 90, 88, 14);
		contentPane.add(labelEepromFile);

		pathToEepromFile = new JTextField();
		pathToEepromFile.setEditable(false);
		pathToEepromFile.setFont(new Font("Calibri", Font.PLAIN, 12));
		pathToEepromFile.setColumns(10);
		pathToEepromFile.setBounds(100, 86, 255, 20);
		contentPane.add(pathToEepromFile);

		buttonSearchEepromFile = new JButton("Procurar");
		buttonSearchEepromFile.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				int result = fileChooser.showOpenDialog(contentPane);
				if (result == JFileChooser.CANCEL_OPTION) {
					return;
				}
				if (result == JFileChooser.APPROVE_OPTION) {
					// Seta o caminho do arquivo eeprom
					File eepromFile = fileChooser.getSelectedFile();
					// Same pattern as the flash button, but for the static EEPROM file field.
					SerialComm.fileEeprom = new File(eepromFile.getPath());
					// Exibe na interface o caminho do arquivo
					pathToEepromFile.setText(eepromFile.getPath());
				}
			}
		});
		buttonSearchEepromFile.setFont(new Font("Calibri", Font.PLAIN, 12));
		buttonSearchEepromFile.setBounds(358, 86, 76, 20);
		contentPane.add(buttonSearchEepromFile);

		// Label que mostra o status do processamento
		labelProcessStatus = new JLabel("");
		labelProcessStatus.setHorizontalAlignment(SwingConstants.CENTER);
		labelProcessStatus.setFont(new Font("Calibri", Font.BOLD, 15));
		// Shares the top row with the port combo, to its right.
		labelProcessStatus.setBounds(194, 14, 250, 14);
		contentPane.add(labelProcessStatus);

		// Inicia a barra de progresso
		progressBar = new JProgressBar();
		// String painting shows the percentage; with the default 0 to 100 range, values passed to
		// updateProgressBarValue read as percent.
		progressBar.setStringPainted(true);
		progressBar.setFont(new Font("Tahoma", Font.PLAIN, 11));
		progressBar.setBounds(10, 283, 424, 15);
		contentPane.add(progressBar);

		buttonUpdate = new JButton("ATUALIZAR!");
		buttonUpdate.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent actionEvent) {
				// Reinicia os labels
				resetLabels();

				try {
					// Runs on the event dispatch thread. If no port was found the combo has no
					// selection, getSelectedItem returns null, and the resulting
					// NullPointerException lands in the generic catch below.
					new SerialComm().connect(comboSerialPort.getSelectedItem()
							.toString(), comboBaudrate.getSelectedItem()
							.toString());
				} catch (PortInUseException e) {
					JOptionPane.showMessageDialog(
							null,
							"Não foi possível conectar-se à porta "
									+ comboSerialPort.getSelectedItem()
											.toString()
									+ "\nA porta parece já estar em uso por outra aplicação",
							"Erro de conexão com a porta serial",
							JOptionPane.ERROR_MESSAGE);
				} catch (Exception e) {
					JOptionPane.showMessageDialog(
							null,
							"Falha ao se conectar à porta "
									+ comboSerialPort.getSelectedItem(),
							"Falha na conexão com a porta serial",
							JOptionPane.ERROR_MESSAGE);
					System.err.println("Failed to open port "
							+ comboSerialPort.getSelectedItem());
					e.printStackTrace();
				}
			}
		});
		buttonUpdate.setFont(new Font("Calibri", Font.BOLD, 12));
		buttonUpdate.setBounds(339, 309, 95, 20);
		buttonUpdate.requestFocus();
		contentPane.add(buttonUpdate);

		JLabel labelTerminalTPTInfo = new JLabel("Informações do Terminal TPT");
		labelTerminalTPTInfo.setFont(new Font("Calibri", Font.BOLD, 12));
		labelTerminalTPTInfo.setBounds(10, 304, 145, 20);
		contentPane.add(labelTerminalTPTInfo);

		JLabel labelBootloaderVersion = new JLabel("Versão do Bootloader:");
		labelBootloaderVersion.setFont(new Font("Calibri", Font.PLAIN, 12));
		labelBootloaderVersion.setBounds(10, 323, 125, 14);
		contentPane.add(labelBootloaderVersion);

		labelBootloaderVersionValue = new JLabel("");
		labelBootloaderVersionValue.setFont(new Font("Calibri", Font.PLAIN, 12));
		labelBootloaderVersionValue.setBounds(138, 323, 50, 14);
		contentPane.add(labelBootloaderVersionValue);

		JLabel labelFirmwareVersion = new JLabel("Versão do Firmware    :");
		labelFirmwareVersion.setFont(new Font("Calibri", Font.PLAIN, 12));
		labelFirmwareVersion.setBounds(10, 342, 125, 14);
		contentPane.add(labelFirmwareVersion);

		labelFirmwareVersionValue = new JLabel("");
		labelFirmwareVersionValue.setFont(new Font("Calibri", Font.PLAIN, 12));
		labelFirmwareVersionValue.setBounds(138, 342, 100, 14);
		contentPane.add(labelFirmwareVersionValue);

		JLabel labelSerialNumber = new JLabel("Número de Série          :");
		labelSerialNumber.setFont(new Font("Calibri", Font.PLAIN, 12));
		labelSerialNumber.setBounds(10, 361, 125, 14);
		contentPane.add(labelSerialNumber);

		labelSerialNumberValue = new JLabel("");
		labelSerialNumberValue.setFont(new Font("Calibri", Font.PLAIN, 12));
		labelSerialNumberValue.setBounds(138, 361, 100, 14);
		contentPane.add(labelSerialNumberValue);

		JScrollPane scrollPanel = new JScrollPane();
		scrollPanel
				.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPanel
				.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPanel.setBounds(10, 115, 424, 161);
		contentPane.add(scrollPanel);

		textArea = new JTextArea();
		scrollPanel.setViewportView(textArea);
		textArea.setFont(new Font("Calibri", Font.PLAIN, 12));
		textArea.setEditable(false);
		// Tab moves only through these five controls, in this order.
		setFocusTraversalPolicy(new FocusTraversalOnArray(new Component[] {
				comboSerialPort, comboBaudrate, buttonSearchFlashFile,
				buttonSearchEepromFile, buttonUpdate }));
	}

	/**
	 * Appends one line; moving the caret to the end keeps the scroll pane showing the newest line.
	 */
	public static void sendToTextArea(String text) {
		textArea.append(text + "\n");
		textArea.setCaretPosition(textArea.getText().length());
	}

	/**
	 * Passing null clears the label, as resetLabels does.
	 */
	public static void setFirmwareVersionLabel(String text) {
		labelFirmwareVersionValue.setText(text);
	}

	public static void setSerialNumberLabel(String text) {
		labelSerialNumberValue.setText(text);
	}

	public static void setProcessStatusLabel(String text) {
		labelProcessStatus.setText(text);
	}

	public static void setBootloaderVersionLabel(String text) {
		labelBootloaderVersionValue.setText(text);
	}

	/**
	 * The value is applied later on the event thread. The 5 ms pause on the calling thread spaces
	 * out frequent updates. An interrupt during the pause is swallowed, and because sleep clears
	 * the interrupt flag, the caller cannot see it.
	 */
	public static void updateProgressBarValue(int value) {
		try {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Capturing the parameter in the anonymous class relies on it being
					// effectively final, which needs Java 8 or later.
					progressBar.setValue(value);
				}

			});
			Thread.sleep(5);
		} catch (InterruptedException e1) {
		}
	}

	/**
	 * Turns all five inputs back on and returns focus to the update button so it can be pressed
	 * again.
	 */
	public static void enableGui() {
		buttonSearchFlashFile.setEnabled(true);
		buttonSearchEepromFile.setEnabled(true);
		comboSerialPort.setEnabled(true);
		comboBaudrate.setEnabled(true);
		buttonUpdate.setEnabled(true);
		buttonUpdate.requestFocus();
	}

	/**
	 * The update button can stay enabled, for example so it can be used while the other inputs are
	 * locked.
	 */
	public static void disableGui(boolean disableUpdateButton) {
		buttonSearchFlashFile.setEnabled(false);
		buttonSearchEepromFile.setEnabled(false);
		comboSerialPort.setEnabled(false);
		comboBaudrate.setEnabled(false);
		if (disableUpdateButton) {
			buttonUpdate.setEnabled(false);
		}
	}

	/**
	 * Clears the three info labels, the log and the status text, and queues progress 0. Because
	 * that reset goes through invokeLater, the bar changes only after the current event finishes.
	 * Called from the button handler, it also sleeps 5 ms on the event thread.
	 */
	public void resetLabels() {
		setBootloaderVersionLabel(null);
		setFirmwareVersionLabel(null);
		setProcessStatusLabel(null);
		setSerialNumberLabel(null);
		textArea.setText(null);
		updateProgressBarValue(0);
		// Clears the status a second time after the progress reset, with the same effect as the
		// earlier call.
		setProcessStatusLabel(null);
	}
}
