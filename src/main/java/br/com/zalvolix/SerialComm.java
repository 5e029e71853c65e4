/*
 * Drives a firmware update of a terminal over a serial port as a state machine keyed on the static
 * processStatus. connect opens the port, starts a reader thread and a thread that copies standard
 * input to the port, then asks for the firmware version. Each reply seen by SerialReader moves the
 * status on: firmware version, serial number, bootloader activation, bootloader version, then a
 * line-by-line EEPROM and FLASH upload acknowledged by single characters. Streams, files, reply
 * strings and threads are static and shared by connect, the reader, its timer task and the
 * helpers. The give-up and STATUS_ERROR paths close the port, re-enable the window and clear the
 * stored replies.
 */
package br.com.zalvolix;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JOptionPane;

public class SerialComm {

	/**
	 * Port streams shared by connect, the reader thread and its timer task; the cleanup paths
	 * close them after commPort.
	 */
	static InputStream inSerial;
	
	static OutputStream outSerial;
	
	static CommPort commPort;
	
	/**
	 * Accumulates the firmware-version reply; since it starts as null, += prefixes the text
	 * "null", which the reader's first substring(4) strips.
	 */
	static String versaoDeFirmwareSerial;
	
	/**
	 * Firmware version decoded from the EEPROM file's second line by readEepromAndFlashFiles,
	 * compared case-insensitively with the terminal's reply.
	 */
	private static String versaoDeFirmwareEeprom;
	
	/**
	 * Accumulates the serial-number reply with the same "null" prefix; checksum embeds it as hex
	 * in the EEPROM file's first record.
	 */
	static String numeroDeSerie;
	
	/**
	 * Text after the first 'V' in the bootloader's reply, shown on the window label.
	 */
	static String versaoDoBootloader;
	
	/**
	 * Both files must be readable before the firmware reply arrives, since line counting and the
	 * version check open them then, and saveNSerieToEepromFile rewrites the EEPROM one.
	 */
	public static File fileFlash;
	
	public static File fileEeprom;

	/**
	 * ESC-prefixed commands are sent while the terminal runs its firmware; START_DOWNLOAD and
	 * START_EEPROMUPDATE go out only after the bootloader answers '^'.
	 */
	public static final String JUMPTOBOOTLOADER_COMMAND	= "\u001B*UPDATE";

	public static final String START_DOWNLOAD_COMMAND		= "BTL";
	
	public static final String START_EEPROMUPDATE_COMMAND	= "*!";
	
	public static final String GET_NSERIE_COMMAND			= "\u001B*NS";
	
	public static final String GET_VERSAOFIRMWARE_COMMAND	= "\u001B*FW";
	
	public static final String CLEAR_MEMORY_COMMAND			= "*DEL*";
	
	/**
	 * SerialReader switches on the current state to decide what each received chunk means; IDLE
	 * has no case, so data arriving then is ignored.
	 */
	public static final int STATUS_IDLE						= 0;
	
	public static final int STATUS_GETVERSAOFIRMWARE		= 1;

	public static final int STATUS_GETNSERIE				= 2;

	public static final int STATUS_WAIT_BOOTLOADER_ACTIVECHAR	= 3;
	
	public static final int STATUS_WAIT_BOOTLOADER_VERSION	= 4;

	public static final int STATUS_EEPROM_UPDATING			= 5;

	public static final int STATUS_FLASH_UPDATING			= 6;

	/**
	 * Set on a bad reply, a checksum or page error, or a failed file rewrite; the reader's switch
	 * handles it on the next read that returns.
	 */
	public static final int STATUS_ERROR					= 7;

	
	public static int processStatus = STATUS_IDLE;
	
	/**
	 * Thread running SerialReader; the cleanup paths stop it with Thread.stop.
	 */
	static Thread  serialReader;
	
	static Thread serialWriter;
	
	/**
	 * Created for each serial-number reply to retry the bootloader jump; cancelled when '^'
	 * arrives or after the third try.
	 */
	static Timer timer = null; 
	
	/**
	 * showOptionDialog returns the chosen index, so "Sim" is 0 (YES_OPTION) and "Não" is 1
	 * (NO_OPTION), while closing the dialog gives CLOSED_OPTION (-1).
	 */
	private static Object[] botoes = { "Sim", "Não" };
	
	/**
	 * Método utilizado para se conectar a porta desejada com o Baud Rate desejado
	 * 
	 * @param portName A porta selecionada no combo de Portas
	 * @param baudRate O Baud Rate selecionado no combo de BaudRates
	 * @throws Exception
	 */
	public void connect( String portName, String baudRate ) throws Exception {
		// An unknown port name throws NoSuchPortException, which connect passes on to its caller.
		CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier( portName );
		// A port held by another application only gets a dialog; nothing is opened and the status
		// is unchanged.
		if ( portIdentifier.isCurrentlyOwned() ) {
			JOptionPane.showMessageDialog( null, "Não foi possível conectar-se à porta " + portName + "\nA porta parece já estar em uso por outra aplicação", "Erro de conexão com a porta serial", JOptionPane.ERROR_MESSAGE );
		}
		else {
			// Waits up to 2000 ms for ownership, registering this class name as the owner.
			commPort = portIdentifier.open( this.getClass().getName(), 2000 );

			if ( commPort instanceof SerialPort ) {
				SerialPort serialPort = (SerialPort) commPort;
				// The baud text must be a decimal integer, or parseInt throws out of connect.
				serialPort.setSerialPortParams( Integer.parseInt( baudRate ),
												SerialPort.DATABITS_8,
												SerialPort.STOPBITS_1,
												SerialPort.PARITY_NONE );
				// Each read waits at most 1 s, so a close from the timer is not blocked by a read
				// that no data would end.
				serialPort.enableReceiveTimeout( 1000 );

				inSerial = serialPort.getInputStream();
				outSerial = serialPort.getOutputStream();

				serialReader = new Thread( new SerialReader( inSerial ) );
				serialWriter = new Thread( new SerialWriter( outSerial ) );

				serialReader.start();
				serialWriter.start();
				
				serialReader.setPriority( Thread.MAX_PRIORITY );
				serialWriter.setPriority( Thread.MAX_PRIORITY );
				
				// The status is set before the command is written so the already running reader
				// files the reply under the firmware-version state.
				setProcessStatus( SerialComm.STATUS_GETVERSAOFIRMWARE );
				outSerial.write( GET_VERSAOFIRMWARE_COMMAND.getBytes() );
				TelaDaAplicacao.sendToTextArea( "TX: Lê versão de firmware" );
				TelaDaAplicacao.disableGui( false );
			} else {
				JOptionPane.showMessageDialog( null, "Somente portas seriais são suportadas nesse aplicativo", "Erro de conexão com a porta serial", JOptionPane.ERROR_MESSAGE );
			}
		}
	}

	/**
	 * Classe que implementa a Thread que captura os dados que chegam pela porta serial e os distribui conforme o status do processo.
	 * 
	 * Caso o terminal esteja enviando a versão de firmware, captura a versão e altera o label da janela.
	 * Caso o terminal esteja enviando o N° de série do Terminal, captura o N° e altera label da janela e inicia a primeira
	 * tentativa de iniciar o BootLoader.
	 * Caso a versão de firmware atual seja igual à versão do arquivo que está sendo gravado, chama um aviso para confirmar
	 * a gravação. Caso não queira confirmar, fecha a aplicação.
	 * Caso ocorra algum erro o processo de atualização será finalizado e a janela será liberada.
	 *
	 */
	public static class SerialReader implements Runnable {
		
		/**
		 * Same stream as inSerial; the receive timeout set in connect lets read return without
		 * data.
		 */
		InputStream in;
		
		/**
		 * Counts reply bytes in the query states, tries in the timer task, and serves as the scan
		 * index when parsing the bootloader version.
		 */
		int byteCounter = 0;
		
		/**
		 * Progress-bar value, posted and then incremented once per line sent, plus once at the
		 * end.
		 */
		int percent = 0;
		
		/**
		 * Open readers over the EEPROM and FLASH files during the upload; the cleanup paths close
		 * them when set.
		 */
		BufferedReader eeprom;
		
		BufferedReader flash;
		
		public SerialReader( InputStream in ) {
			this.in = in;
		}

		@Override
		@SuppressWarnings("deprecation")
		public void run() {

			// One read may return any number of bytes up to 1024, so the query states accumulate
			// while the single-character states compare a whole chunk.
			byte[] buffer = new byte[ 1024 ];
			int len = -1;
			String received = null;

			try {
				// An IOException from the read or from a write in any state ends this thread with
				// only a stack trace.
				while ( ( len = this.in.read(buffer) ) > -1 ) {
					
					switch ( getProcessStatus() ) {
					
						case STATUS_GETVERSAOFIRMWARE: {
							
							versaoDeFirmwareSerial += new String( buffer, 0, len );
							
							byteCounter += len;
							
							// byteCounter counts the bytes received, however the reads split them, so
							// the reply is taken as complete once 19 have arrived.
							if ( byteCounter >= 19 && getProcessStatus() != STATUS_ERROR ) {
								if(versaoDeFirmwareSerial.length() != 0) {
									// With the field starting as null, these four characters are
									// the "null" text, so the label shows the reply as received.
									versaoDeFirmwareSerial = versaoDeFirmwareSerial.substring( 4, versaoDeFirmwareSerial.length() );
								} else {
									setProcessStatus( STATUS_ERROR );
								}
								TelaDaAplicacao.setFirmwareVersionLabel( versaoDeFirmwareSerial );
								setProcessStatus( STATUS_IDLE );
								// Three more characters are dropped so the rest can be compared
								// with the version decoded from the EEPROM file.
								versaoDeFirmwareSerial = versaoDeFirmwareSerial.substring( 3, versaoDeFirmwareSerial.length() );
								
								// Sets the progress-bar maximum and versaoDeFirmwareEeprom, which
								// the comparison below needs.
								readEepromAndFlashFiles();
								
								try {
									Thread.sleep( 1000 );
								} catch ( InterruptedException e ) {
									e.printStackTrace();
								}
								// Equal versions ask for confirmation: "Não" exits the program,
								// while "Sim" or closing the dialog continues.
								if(versaoDeFirmwareSerial.equalsIgnoreCase( versaoDeFirmwareEeprom )) {
									int resposta = JOptionPane.showOptionDialog( null,
																				 "Versão lida do arquivo de Eeprom: TPT" + versaoDeFirmwareEeprom + "\nEste Terminal possui o firmware mais recente!\nDeseja atualizar mesmo assim?",
																				 "AVISO - TERMINAL COM FIRMWARE MAIS RECENTE",
																				 JOptionPane.YES_NO_OPTION,
																				 JOptionPane.QUESTION_MESSAGE,
																				 null,
																				 botoes,
																				 botoes[0] );
									if ( resposta == JOptionPane.NO_OPTION ) {
										System.exit( 0 );
									}
								}
								
								// Reset so the serial-number reply is counted from zero.
								byteCounter = 0;
								
								outSerial.write( GET_NSERIE_COMMAND.getBytes() );
								TelaDaAplicacao.setProcessStatusLabel( "Iniciando atualização..." );
								TelaDaAplicacao.sendToTextArea( "TX: Lê número de série" );
								// Setting the state after the write is enough, because only this
								// thread processes replies.
								setProcessStatus( STATUS_GETNSERIE );
							}
							break;
						}
						case STATUS_GETNSERIE: {
							numeroDeSerie += new String( buffer, 0, len );
							byteCounter += len;
							
							// Twelve bytes, counted across reads, are taken as the full reply.
							if ( byteCounter >= 12 ) {
								byteCounter = 0;
								setProcessStatus( STATUS_IDLE );
								
								// Strips the "null" prefix left by += on the null field.
								numeroDeSerie = numeroDeSerie.substring( 4 );
								TelaDaAplicacao.setSerialNumberLabel( numeroDeSerie );
								
								// On failure the status is STATUS_ERROR, and the break leaves it
								// for the next read to handle.
								saveNSerieToEepromFile();
								if ( getProcessStatus() == STATUS_ERROR ) {
									break;
								}
								
								setProcessStatus( STATUS_WAIT_BOOTLOADER_ACTIVECHAR );
								
								// Its task runs on the timer's own thread and shares byteCounter
								// and the port with this reader.
								timer = new Timer();
								
								// Tenta ativar o BootLoader até 3 vezes; depois disso libera a porta e a janela
								TimerTask tarefa = new TimerTask() {
									
									@Override
									public void run() {
										
										// With no delay and a 1000 ms period, the command goes out
										// at 0, 1 and 2 s, and the fourth run, at 3 s, gives up.
										if(byteCounter < 3) {
											
											byteCounter++;
											try {
												outSerial.write( JUMPTOBOOTLOADER_COMMAND.getBytes() );
											} catch ( Exception e ) {
												e.printStackTrace();
											}
											TelaDaAplicacao.sendToTextArea( "TX: Iniciar BootLoader (" + byteCounter + ")" );
										}
										else {
											timer.cancel();
											// Thread.stop is deprecated, hence the
											// @SuppressWarnings on run(). The reader is stopped
											// before the port closes: the close waits for its read,
											// which ends within the receive timeout.
											serialReader.stop();
											serialWriter.stop();
											try {
												if ( eeprom != null ) {
													eeprom.close();
												}
												if ( flash != null ) {
													flash.close();
												}
												commPort.close();
												inSerial.close();
												outSerial.close();
											} catch ( Exception e ) {
												e.printStackTrace();
											}

											// Clearing the replies restores null, so the next
											// connection's += again starts with the "null" prefix
											// the substring(4) calls strip.
											TelaDaAplicacao.enableGui();
											numeroDeSerie = null;
											versaoDoBootloader = null;
											versaoDeFirmwareSerial = null;
											percent = 0;
											byteCounter = 0;
										}
									}
								};
								
								// Reset before the timer is scheduled, since the task shares this counter.
								byteCounter = 0;
								
								timer.schedule( tarefa, 0, 1000 );
							}
							break;
						} 
						case STATUS_WAIT_BOOTLOADER_ACTIVECHAR: {
							received = new String( buffer, 0, len );
							// Only a chunk that is exactly "^" counts; a "^" read together with
							// other bytes is ignored, and the timer keeps retrying.
							if ( received.equalsIgnoreCase("^") ) {
								setProcessStatus( STATUS_IDLE );
								// Cancelling stops further jump commands and the give-up branch.
								timer.cancel();
								TelaDaAplicacao.disableGui( true );
								TelaDaAplicacao.sendToTextArea( "RX: BootLoader Ativo!" );
								outSerial.write( START_DOWNLOAD_COMMAND.getBytes() );
								setProcessStatus( STATUS_WAIT_BOOTLOADER_VERSION );
								// With received null, the version reply accumulates after a "null"
								// prefix, which holds no 'V'.
								received = null;
								TelaDaAplicacao.sendToTextArea( "TX: Comando de início de download" );
							}
							break;
						}
						case STATUS_WAIT_BOOTLOADER_VERSION: {
							
							String gravarString = null;
							
							received += new String( buffer, 0, len );
							
							// Accumulates until a '?' has arrived, which marks the end of the
							// bootloader version reply.
							if ( received.contains("?") ) {
								versaoDoBootloader = received;
								
								if(versaoDoBootloader.length() == 0) {
									setProcessStatus( STATUS_ERROR );
									break;
								} else if ( !versaoDoBootloader.contains("V")) {
									setProcessStatus( STATUS_ERROR );
									break;
								}
								
								// Scans for the first 'V' starting at index byteCounter.
								while(versaoDoBootloader.charAt( byteCounter ) !=  'V') {
									byteCounter++;
								}
								
								// Keeps the text after 'V' minus the final character: with
								// byteCounter 0, "nullV1.2?" finds 'V' at 4 and gives substring(5,
								// 8), "1.2".
								versaoDoBootloader = versaoDoBootloader.substring( byteCounter+1, versaoDoBootloader.length() - 1 );
								TelaDaAplicacao.setBootloaderVersionLabel( versaoDoBootloader );
								
								setProcessStatus( STATUS_IDLE );
								
								byteCounter = 0;
								
								received = null;
								
								// The EEPROM file is opened only now, after saveNSerieToEepromFile
								// rewrote it, so the upload sends the record holding the serial
								// number.
								eeprom = new BufferedReader( new FileReader( fileEeprom ) );
								gravarString = eeprom.readLine();
								
								// The first line follows the update command straight away; each
								// later line waits for a '~' acknowledgment.
								outSerial.write( START_EEPROMUPDATE_COMMAND.getBytes() );
								setProcessStatus( STATUS_EEPROM_UPDATING );
								TelaDaAplicacao.sendToTextArea( "TX: Gravar EEPROM e FLASH" );
								TelaDaAplicacao.sendToTextArea( "Gravando EEPROM..." );
								TelaDaAplicacao.setProcessStatusLabel( "Gravando EEPROM..." );
								outSerial.write( gravarString.getBytes() );
								// The first line posts 0, then the value is incremented.
								TelaDaAplicacao.updateProgressBarValue( percent++ );
								TelaDaAplicacao.sendToTextArea( "TX: " + gravarString );
							}
							break;
						}
						case STATUS_EEPROM_UPDATING: {
							String gravarString = null;

							received = new String( buffer, 0, len );

							// '~' acknowledges a line and triggers the next, '-' reports a
							// checksum error, '@' ends the file, and any other chunk is ignored.
							if ( received.equalsIgnoreCase( "~" ) ) {
								TelaDaAplicacao.sendToTextArea( "RX: Linha OK" );
								gravarString = eeprom.readLine();
								TelaDaAplicacao.updateProgressBarValue( percent++ );
								outSerial.write( gravarString.getBytes() );
								received = null;
								TelaDaAplicacao.sendToTextArea( "TX: " + gravarString );
							} else if ( received.equalsIgnoreCase( "-" ) ) {
								TelaDaAplicacao.sendToTextArea( "RX: Erro de Checksum!" );
								JOptionPane.showMessageDialog( null, "Erro de checksum, não é possível continuar a atualização", "ERRO DE CHECKSUM", JOptionPane.WARNING_MESSAGE );
								setProcessStatus( STATUS_ERROR );

							} else if ( received.equalsIgnoreCase( "@" ) ) {
								TelaDaAplicacao.sendToTextArea( "RX: Gravação de Arquivo Concluída" );
								TelaDaAplicacao.sendToTextArea( "\n============================================" );
								TelaDaAplicacao.sendToTextArea( "GRAVAÇÃO DE EEPROM CONCLUÍDA COM SUCESSO!" );
								TelaDaAplicacao.sendToTextArea( "============================================\n" );

								// The first FLASH line is sent without waiting for an
								// acknowledgment, as at the EEPROM start.
								flash = new BufferedReader( new FileReader( fileFlash ) );
								gravarString = flash.readLine();
								outSerial.write( gravarString.getBytes() );
								setProcessStatus( STATUS_FLASH_UPDATING );
								TelaDaAplicacao.updateProgressBarValue( percent++ );
								TelaDaAplicacao.setProcessStatusLabel( "Gravando FLASH..." );
								TelaDaAplicacao.sendToTextArea( "Gravando FLASH..." );
								TelaDaAplicacao.sendToTextArea( "TX: " + gravarString );
							}
							break;
						}
						case STATUS_FLASH_UPDATING: {
							String gravarString = null;

							received = new String( buffer, 0, len );

							if ( received.equalsIgnoreCase( "~" ) ) {
								TelaDaAplicacao.sendToTextArea( "RX: Linha OK" );
								gravarString = flash.readLine();
								TelaDaAplicacao.updateProgressBarValue( percent++ );
								outSerial.write( gravarString.getBytes() );
								received = null;
								TelaDaAplicacao.sendToTextArea( "TX: " + gravarString );
							} else if ( received.equalsIgnoreCase( "-" ) ) {
								TelaDaAplicacao.sendToTextArea( "RX: Erro de Checksum!" );
								JOptionPane.showMessageDialog( null, "Erro de checksum, não é possível continuar a atualização", "ERRO DE CHECKSUM", JOptionPane.WARNING_MESSAGE );
								setProcessStatus( STATUS_ERROR );

							} else if (received.equalsIgnoreCase( "%" )) {
								TelaDaAplicacao.sendToTextArea( "RX: Erro em Gravação de Página da FLash!" );
								JOptionPane.showMessageDialog( null, "Erro em Gravação de Página da Flash, não é possível continuar a atualização", "ERRO DE GRAVAÇÃO DE FLASH", JOptionPane.WARNING_MESSAGE);
								setProcessStatus( STATUS_ERROR );

							} else if ( received.equalsIgnoreCase( "@" ) ) {
								TelaDaAplicacao.setProcessStatusLabel( "Aguarde, finalizando..." );
								TelaDaAplicacao.sendToTextArea( "Aguarde, finalizando..." );
								// Waits 2 s before the clear command and 10 s after it, and this
								// thread reads nothing meanwhile.
								try {
									Thread.sleep( 2000 );
								} catch ( InterruptedException e ) {
									e.printStackTrace();
								}
								outSerial.write( CLEAR_MEMORY_COMMAND.getBytes() );
								try {
									Thread.sleep( 10000 );
								} catch ( InterruptedException e ) {
									e.printStackTrace();
								}
								TelaDaAplicacao.updateProgressBarValue( percent++ );
								TelaDaAplicacao.sendToTextArea( "RX: Gravação de Arquivo Concluída" );
								TelaDaAplicacao.sendToTextArea( "\n============================================" );
								TelaDaAplicacao.sendToTextArea( "GRAVAÇÃO DE FLASH CONCLUÍDA COM SUCESSO!" );
								TelaDaAplicacao.sendToTextArea( "============================================\n" );
								TelaDaAplicacao.sendToTextArea( "ATUALIZAÇÃO CONCLUÍDA COM SUCESSO!" );
								TelaDaAplicacao.setProcessStatusLabel( "Atualização Concluída com Sucesso!" );
								
								// eeprom is non-null here, since FLASH mode is entered only after
								// it was opened.
								eeprom.close();
								flash.close();
								commPort.close();
								inSerial.close();
								outSerial.close();
								setProcessStatus( STATUS_IDLE );
										
								int resposta = JOptionPane.showOptionDialog( null,
										 									 "Terminal TPT\nN° Série: " + numeroDeSerie + "\n" + "Atualizado com sucesso!\nDeseja atualizar mais algum Terminal?",
										 									 "ATUALIZAÇÃO CONCLUÍDA",
										 									 JOptionPane.YES_NO_OPTION,
										 									 JOptionPane.QUESTION_MESSAGE,
										 									 null,
										 									 botoes,
										 									 botoes[0] );
								// "Sim" frees the window to update another terminal.
								if ( resposta == JOptionPane.YES_OPTION ) {
									JOptionPane.showMessageDialog( null, "Conecte o Terminal na porta serial e pressione ATUALIZAR! para iniciar a atualização", "Conecte o novo Terminal na porta serial", JOptionPane.WARNING_MESSAGE );

									TelaDaAplicacao.enableGui();

									numeroDeSerie = null;
									versaoDoBootloader = null;
									versaoDeFirmwareSerial = null;
									percent = 0;
									byteCounter = 0;
									
									// serialReader is the thread running this loop, so stopping it
									// ends the loop.
									serialReader.stop();
									serialWriter.stop();
								} else {
									System.exit( 0 );
								}
								
							}
							break;
						}
						// Runs on the first read returning after some state set STATUS_ERROR,
						// whatever that read holds, since the receive timeout lets read return
						// without data.
						case STATUS_ERROR: {
							JOptionPane.showMessageDialog( null, "Falha na atualização, o Terminal não está respondendo, tente novamente", "FALHA NA ATUALIZAÇÃO", JOptionPane.ERROR_MESSAGE );

							if ( eeprom != null ) {
								eeprom.close();
							}
							if ( flash != null ) {
								flash.close();
							}
							commPort.close();
							inSerial.close();
							outSerial.close();
							TelaDaAplicacao.enableGui();

							numeroDeSerie = null;
							versaoDoBootloader = null;
							versaoDeFirmwareSerial = null;
							percent = 0;
							byteCounter = 0;

							serialReader.stop();
							serialWriter.stop();

							break;
						}
					}
				}
			} catch ( IOException e ) {
				e.printStackTrace();
			}
		}
	}

    /**
     * Thread que se encarrega de enviar os dados do computador para o terminal conectado
     * 
     * Encaminha os dados lidos da entrada padrão para o OutputStream
     */
	public static class SerialWriter implements Runnable {
		/**
		 * Bytes from standard input are written to this stream one at a time until input ends.
		 */
		OutputStream out;

		public SerialWriter( OutputStream out ) {
			this.out = out;
		}

		@Override
		public void run() {
			try {
				int c = 0;
				// Blocks on System.in; read returns -1 only at end of input.
				while ( ( c = System.in.read() ) > -1 ) {
					this.out.write( c );
				}
			} catch ( IOException e ) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Método utilizado para retornar a lista de portas seriais disponíveis no Sistema
	 * 
	 * @return List A lista de portas seriais retornada 
	 */
	public List<String> getPorts() {
		Enumeration<CommPortIdentifier> portEnum = CommPortIdentifier.getPortIdentifiers();
		List<String> portList = new ArrayList<String>();

		while ( portEnum.hasMoreElements() ) {
			CommPortIdentifier portIdentifier = portEnum.nextElement();
			// Only identifiers whose type maps to "Serial" are listed, so parallel and other ports
			// are skipped.
			if ( getPortTypeName( portIdentifier.getPortType() ).equals( "Serial" ) ) {
				portList.add( portIdentifier.getName() );
			}
		}
		return portList;
	}

	/**
	 * Método que retorna o tipo de uma porta serial, por enquanto somente Serial está sendo suportado
	 * 
	 * @param portType O tipo da porta serial
	 * @return String Retorna o nome do tipo da porta que foi retornado
	 */
	private String getPortTypeName( int portType ) {
		// Maps the RXTX port-type constant to the name that getPorts compares against.
		switch ( portType ) {
			case CommPortIdentifier.PORT_SERIAL:
				return "Serial";
			case CommPortIdentifier.PORT_PARALLEL:
				return "Parallel";
			default:
				return "unknown type";
		}
	}

	public static int getProcessStatus() {
		return processStatus;
	}

	public static void setProcessStatus( int processStatus ) {
		SerialComm.processStatus = processStatus;
	}

	/**
	 * Counts the lines of both files to set the progress-bar maximum, and decodes the firmware
	 * version from the EEPROM file's second line.
	 */
	private static void readEepromAndFlashFiles() {

		int size = 0;

		try ( BufferedReader readerEeprom = new BufferedReader( new FileReader( fileEeprom ) );
				BufferedReader readerFlash = new BufferedReader( new FileReader( fileFlash ) ) ) {

			while ( ( readerEeprom.readLine() ) != null ) {
				size++;
				
				if(size == 1) {
					versaoDeFirmwareEeprom = readerEeprom.readLine();
					size++;
				
					// Keeps characters from index 11 up to four before the end: a 31-character
					// line yields indices 11 to 26, sixteen hex digits, which decode to eight
					// characters.
					versaoDeFirmwareEeprom = versaoDeFirmwareEeprom.substring( 11, versaoDeFirmwareEeprom.length()-4 );
					
					versaoDeFirmwareEeprom = convertHexToString( versaoDeFirmwareEeprom );
					
				}
				
			}
			
			while ( ( readerFlash.readLine() ) != null ) size++;

	        TelaDaAplicacao.progressBar.setMinimum( 0 );
	        // The maximum is the total line count of both files, matching one percent++ per line
	        // sent.
	        TelaDaAplicacao.progressBar.setMaximum( size );
	        
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Decodes each pair of hex digits into one char, so "3132" gives "12"; an odd final digit is
	 * ignored, and non-hex text throws NumberFormatException.
	 */
	public static String convertHexToString( String hex ) {
	  StringBuilder sb = new StringBuilder();

	  //49204c6f7665204a617661 split into two characters 49, 20, 4c...
	  for ( int i = 0; i < hex.length() - 1; i += 2 ) {

	      //grab the hex in pairs
	      String output = hex.substring( i, ( i + 2 ) );
	      //convert hex to decimal
	      int decimal = Integer.parseInt( output, 16 );
	      //convert the decimal to character
	      sb.append( (char) decimal );
	  }

	  return sb.toString();
	}
	
	/**
	 * Rebuilds the EEPROM file's first record with the serial number and a new checksum, then
	 * overwrites the whole file.
	 */
	public static void saveNSerieToEepromFile() {
        String conteudo = "";
        
        try {
        	BufferedReader br1 = new BufferedReader( new FileReader( fileEeprom ) );
	        
	        String s = "";
	        int c = 0;
			while ( (c = br1.read() ) != -1 ) s += (char) c;
			
			br1.close();
			
		    // Indices 1–8 and 25–36 are kept and the colon at 0 is re-added by checksum; the 16
		    // characters at 9–24 become the serial's hex, and the old checksum at 37–38 is
		    // replaced.
		    conteudo += checksum( s.substring( 1, 9 ), s.substring( 25, 37 ) );
	        // Everything from index 39 on, including the first line break, is kept unchanged.
	        conteudo += s.substring( 39 );

	        BufferedWriter bw = new BufferedWriter( new FileWriter( fileEeprom ) );
	        bw.write( conteudo );
	        bw.close();
        } catch(Exception e) {
			// Any exception, such as a file shorter than 39 characters, shows a dialog and sets
			// STATUS_ERROR for the reader to handle.
			JOptionPane.showMessageDialog( null, "Erro de gravação, não é possível continuar a atualização", "ERRO DE GRAVAÇÃO", JOptionPane.WARNING_MESSAGE );
			setProcessStatus( STATUS_ERROR );
        }
	}
	
	/**
	 * Retorna o checksum calculado
	 * 
	 * @param parte1 Parte 1 do endereço hex da linha
	 * @param parte2 Parte 2 do endereço hex da linha
	 * @return Retorna a String de checksum
	 */
	public static String checksum( String parte1, String parte2 ) {

		String sequencia = "";
        String linha = "";
        int check = 0;

        sequencia += parte1;

        // Appends each serial character's code in hex, so "A1" becomes "4131".
        for ( int w = 0; w < numeroDeSerie.length(); w++ ) {
            sequencia	+= Integer.toHexString( numeroDeSerie.charAt( w ) );
        }

        sequencia		+= parte2;

        // Sums the sequence as bytes of two hex digits each, so the sequence must have an even
        // length.
        for ( int i = 0, x = 2; i < sequencia.length(); i += 2, x += 2 ) {
            check		+= Integer.valueOf( sequencia.substring( i, x ), 16 );
        }
        // Two's complement of the sum, so the sum plus the checksum byte is zero modulo 256.
        check = ~check + 1;

        // check is negative for any positive sum, so the sign-extended long prints as 16 hex
        // digits, and digits 14–15 are the low byte: a sum of 0x1F3 gives FFFFFFFFFFFFFE0D, hence
        // "0D".
        linha			= ":" + sequencia + Long.toHexString( check ).subSequence( 14, 16 ).toString().toUpperCase();
        return linha;
    }
}
