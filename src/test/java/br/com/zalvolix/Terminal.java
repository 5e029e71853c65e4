package br.com.zalvolix;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/**
 * Inicia o substituto do terminal (stubs/tpt_terminal.py) e guarda as linhas que ele escreve; a
 * porta dele passa a ser a que o RXTX oferece.
 */
class Terminal {

	final String porta;

	private final Process processo;

	private final List<String> linhas = new ArrayList<String>();

	Terminal( String... opcoes ) throws IOException {
		List<String> comando = new ArrayList<String>( Arrays.asList( "python3", "stubs/tpt_terminal.py" ) );
		comando.addAll( Arrays.asList( opcoes ) );
		processo = new ProcessBuilder( comando ).redirectErrorStream( true ).start();
		BufferedReader saida = new BufferedReader( new InputStreamReader( processo.getInputStream(), "ISO-8859-1" ) );
		porta = saida.readLine();
		System.setProperty( "gnu.io.rxtx.SerialPorts", porta );
		Thread leitor = new Thread( () -> {
			try {
				String linha;
				while ( ( linha = saida.readLine() ) != null ) {
					synchronized ( linhas ) {
						linhas.add( linha );
					}
				}
			} catch ( IOException e ) {
			}
		} );
		leitor.setDaemon( true );
		leitor.start();
	}

	List<String> linhas() {
		synchronized ( linhas ) {
			return new ArrayList<String>( linhas );
		}
	}

	/** Espera até 30 s que as linhas recebidas satisfaçam a condição. */
	void espera( Predicate<List<String>> condicao ) throws InterruptedException {
		Janelas.ate( () -> condicao.test( linhas() ) );
		assertTrue( "o terminal não recebeu o esperado: " + linhas(), condicao.test( linhas() ) );
	}

	void encerra() {
		processo.destroy();
	}
}
