/*
 * End-to-end tests start the terminal process through Terminal, open TelaDaAplicacao on its port,
 * press ATUALIZAR! and then check dialogs, labels and the lines the terminal logged. Setup copies
 * the firmware files into a temporary folder and points SerialComm's static file fields at them.
 * Teardown cancels SerialComm's timer, stops its threads, closes its port and clears the values it
 * read, because that static state outlives each test. Janelas.ate polls for up to 30 s without
 * failing, so each wait on it is followed by an assertion that reports the actual value.
 */
package br.com.zalvolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * As atualizações, do botão ATUALIZAR! da tela até o substituto do terminal, pela porta serial.
 */
public class AtualizacaoTest {

	/**
	 * Each test gets a fresh folder, so files rewritten by one test never reach the next.
	 */
	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	/**
	 * Stays null until atualiza runs, which is why teardown checks it before ending the process.
	 */
	private Terminal terminal;

	private TelaDaAplicacao tela;

	@Before
	public void arquivos() throws Exception {
		// Sem entrada padrão, o SerialWriter termina logo
		System.setIn( new ByteArrayInputStream( new byte[ 0 ] ) );
		// Copies are used instead of the fixtures because an update writes the serial number into
		// the EEPROM file and one test corrupts a record.
		SerialComm.fileEeprom = copia( "terminal.eep" );
		SerialComm.fileFlash = copia( "terminal.hex" );
	}

	private File copia( String nome ) throws Exception {
		Path copia = pasta.getRoot().toPath().resolve( nome );
		Files.copy( Paths.get( "src/test/resources", nome ), copia, StandardCopyOption.REPLACE_EXISTING );
		return copia.toFile();
	}

	/** Inicia o terminal, abre a tela na porta dele e aperta ATUALIZAR!. */
	private void atualiza( String... opcoes ) throws Exception {
		// The Terminal must exist before the window is built, because its constructor sets
		// gnu.io.rxtx.SerialPorts to its port, and that is how the combo comes to offer it.
		terminal = new Terminal( opcoes );
		SwingUtilities.invokeAndWait( () -> {
			tela = new TelaDaAplicacao();
			tela.setVisible( true );
		} );
		( (JComboBox<?>) Janelas.campo( "comboSerialPort" ) ).setSelectedItem( terminal.porta );
		Janelas.clica( tela.getContentPane(), "ATUALIZAR!" );
	}

	private String texto( String label ) {
		return ( (JLabel) Janelas.campo( label ) ).getText();
	}

	private void esperaTexto( String label, String esperado ) throws Exception {
		// ate gives up silently after 30 s, so the assertion after it reports the text actually
		// shown.
		Janelas.ate( () -> esperado.equals( texto( label ) ) );
		assertEquals( esperado, texto( label ) );
	}

	/**
	 * Keeps only the lines starting with ':' (the records) and drops other terminal output such as
	 * '*DEL*'.
	 */
	private static List<String> registros( List<String> linhas ) {
		return linhas.stream().filter( linha -> linha.startsWith( ":" ) ).collect( Collectors.toList() );
	}

	@SuppressWarnings("deprecation")
	@After
	public void encerra() throws Exception {
		if ( SerialComm.timer != null ) {
			SerialComm.timer.cancel();
		}
		// Threads left running by an interrupted update would keep using the port and the static
		// fields in the next test, so they are stopped outright.
		for ( Thread thread : new Thread[] { SerialComm.serialReader, SerialComm.serialWriter } ) {
			if ( thread != null && thread.isAlive() ) {
				thread.stop();
			}
		}
		try {
			// commPort may be null or already closed if the test never connected or the update
			// ended. Any exception is ignored so that teardown still reaches its remaining steps.
			SerialComm.commPort.close();
		} catch ( Exception e ) {
		}
		// Uma atualização interrompida no meio não limpa o que leu, como as que terminam
		SerialComm.versaoDeFirmwareSerial = null;
		SerialComm.numeroDeSerie = null;
		if ( terminal != null ) {
			terminal.encerra();
		}
		// Disposing every window, leftover dialogs included, keeps Janelas.espera from matching a
		// stale title in the next test.
		for ( Window janela : Window.getWindows() ) {
			janela.dispose();
		}
	}

	@Test
	public void atualizaOTerminal() throws Exception {
		atualiza();

		Window concluida = Janelas.espera( "ATUALIZAÇÃO CONCLUÍDA" );
		assertEquals( "TPT V3.5 17.12.2026", texto( "labelFirmwareVersionValue" ) );
		assertEquals( "NS2026000123", texto( "labelSerialNumberValue" ) );
		assertEquals( "1.3", texto( "labelBootloaderVersionValue" ) );
		assertEquals( "Atualização Concluída com Sucesso!", texto( "labelProcessStatus" ) );

		// O primeiro registro da EEPROM leva o número de série
		List<String> eeprom = Files.readAllLines( SerialComm.fileEeprom.toPath() );
		assertTrue( eeprom.get( 0 ).startsWith( ":120000004e5332303236303030313233010203040506" ) );

		List<String> enviados = registros( eeprom );
		enviados.addAll( Files.readAllLines( SerialComm.fileFlash.toPath() ) );
		// The terminal must receive the EEPROM records first and then every line of the flash
		// file, in file order. Flash lines are not filtered, so every one of them has to be a
		// record the terminal logs.
		assertEquals( enviados, registros( terminal.linhas() ) );
		assertTrue( terminal.linhas().contains( "'*DEL*'" ) );

		// Answering Sim leads to the prompt for a new terminal. Dismissing that prompt must leave
		// both the update button and the flash search button enabled.
		Janelas.clica( concluida, "Sim" );
		Janelas.clica( Janelas.espera( "Conecte o novo Terminal" ), null );
		JButton atualizar = (JButton) Janelas.campo( "buttonUpdate" );
		Janelas.ate( atualizar::isEnabled );
		assertTrue( atualizar.isEnabled() );
		assertTrue( ( (JButton) Janelas.campo( "buttonSearchFlashFile" ) ).isEnabled() );
	}

	@Test
	public void avisaQueOFirmwareJaEAtual() throws Exception {
		atualiza( "--firmware", "TPT V3.4 01.11.2026" );

		Janelas.clica( Janelas.espera( "TERMINAL COM FIRMWARE MAIS RECENTE" ), "Sim" );
		esperaTexto( "labelSerialNumberValue", "NS2026000123" );
	}

	@Test
	public void desisteDoBootloaderQueNaoResponde() throws Exception {
		// The count asserted below shows that the *UPDATE command is sent three times to a
		// bootloader that does not answer before the flash search button is enabled again.
		atualiza( "--ignorar-update", "99" );

		esperaTexto( "labelSerialNumberValue", "NS2026000123" );
		JButton procurar = (JButton) Janelas.campo( "buttonSearchFlashFile" );
		Janelas.ate( procurar::isEnabled );
		assertTrue( procurar.isEnabled() );
		assertEquals( 3, terminal.linhas().stream().filter( linha -> linha.contains( "*UPDATE" ) ).count() );

		// A porta foi liberada: uma nova atualização chega ao terminal
		Janelas.clica( tela.getContentPane(), "ATUALIZAR!" );
		// A second *FW line proves that the new click reached the terminal, so the failed attempt
		// released the port.
		terminal.espera( linhas -> linhas.stream().filter( linha -> linha.contains( "*FW" ) ).count() == 2 );
	}

	@Test
	public void avisaOsErrosDoTerminal() throws Exception {
		// Um registro da EEPROM com checksum errado
		List<String> eeprom = Files.readAllLines( SerialComm.fileEeprom.toPath() );
		// Changing one digit in the third line leaves its checksum byte wrong.
		eeprom.set( 2, eeprom.get( 2 ).replace( "2F54", "2F55" ) );
		Files.write( SerialComm.fileEeprom.toPath(), eeprom );
		atualiza();
		liberaAposOErro( "ERRO DE CHECKSUM" );
		// Teardown and setup are rerun by hand so that the second case starts with fresh file
		// copies, a new terminal and cleared static state.
		encerra();

		// Registros da FLASH além do tamanho dela
		arquivos();
		atualiza( "--tamanho-flash", "0x20" );
		liberaAposOErro( "ERRO DE GRAVAÇÃO DE FLASH" );
	}

	/** Depois do aviso do erro, a atualização termina e a janela é liberada. */
	private void liberaAposOErro( String aviso ) throws Exception {
		Janelas.clica( Janelas.espera( aviso ), null );
		Janelas.clica( Janelas.espera( "FALHA NA ATUALIZAÇÃO" ), null );
		// After the failure dialogs the reader thread must end on its own, and the update button
		// must be enabled again.
		Janelas.ate( () -> !SerialComm.serialReader.isAlive() );
		assertFalse( SerialComm.serialReader.isAlive() );
		assertTrue( ( (JButton) Janelas.campo( "buttonUpdate" ) ).isEnabled() );
	}

	@Test
	public void recusaAPortaEmUso() throws Exception {
		// Sem porta alguma na lista, a falha também é avisada
		SwingUtilities.invokeAndWait( () -> {
			tela = new TelaDaAplicacao();
			( (JComboBox<?>) Janelas.campo( "comboSerialPort" ) ).removeAllItems();
			tela.setVisible( true );
		} );
		Janelas.clica( tela.getContentPane(), "ATUALIZAR!" );
		Janelas.clica( Janelas.espera( "Falha na conexão com a porta serial" ), null );

		// This second window opens on the terminal's port and runs a real update.
		atualiza();
		esperaTexto( "labelFirmwareVersionValue", "TPT V3.5 17.12.2026" );

		Janelas.clica( tela.getContentPane(), "ATUALIZAR!" );
		// A click made while the first update still holds the port must be refused with a dialog
		// whose title contains this text. The terminal still receives eleven records, so the
		// refusal does not interrupt the running update.
		Janelas.clica( Janelas.espera( "conexão com a porta serial" ), null );
		terminal.espera( linhas -> registros( linhas ).size() == 11 );
	}

	@Test
	public void repassaAEntradaPadrao() throws Exception {
		// A pipe replaces the empty stdin from setup, so the SerialWriter keeps reading, and
		// whatever is written to the pipe must reach the terminal's log.
		PipedOutputStream teclado = new PipedOutputStream();
		System.setIn( new PipedInputStream( teclado ) );
		atualiza();
		esperaTexto( "labelFirmwareVersionValue", "TPT V3.5 17.12.2026" );

		teclado.write( "tecla-xyz\n".getBytes( StandardCharsets.ISO_8859_1 ) );
		teclado.flush();
		terminal.espera( linhas -> String.join( "", linhas ).contains( "tecla-xyz" ) );
		// Closing the pipe ends the input, as the empty stream does in the other tests.
		teclado.close();
	}
}
