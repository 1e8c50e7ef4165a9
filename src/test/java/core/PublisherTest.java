package core;

import java.io.File;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Comparator;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runner.OrderWith;
import org.junit.runner.manipulation.Ordering;
import org.junit.runner.manipulation.Sorter;

/**
 * Tests share one static Publisher created in testPublisher; the other tests call methods on it,
 * so they rely on testPublisher having run first in the same class run: PublisherFirst runs it
 * first, the others after it in JUnit's default order, which is fixed.
 */
@OrderWith(PublisherTest.PublisherFirst.class)
public class PublisherTest
{
    /** Sorts testPublisher before every other test and keeps the rest in the order given. */
    public static class PublisherFirst extends Sorter implements Ordering.Factory
    {
        public PublisherFirst()
        {
            super(Comparator.comparing((Description d) -> !"testPublisher".equals(d.getMethodName())));
        }

        public Ordering create(Ordering.Context context)
        {
            return this;
        }
    }

    private static final String name_publisher = "publicador-test";
    private static final String tests_path = "tests_publisher/";
    private static final String fichero_permisos = "clave_sin_permisos.bin";
    private static final String privkey_fname = "keys/publicador-private.key";
    private static final String publkey_fname = "keys/publicador-public.key";

    private static Publisher pub;
    
    /**
     * Deletes the named file if present; the result of delete is ignored, so a file that cannot be
     * removed stays silently.
     */
    private static void borraFichero(String name)
    {
        File fd = new File(name);
        if (fd.exists())
        {
            fd.delete();
        }
    }
    
    /**
     * Removes files left by an earlier run so the first Publisher constructor does not find an
     * existing publisher with the same name, and makes the permissions file unreadable for the
     * read-permission case in testSalvarPublisher.
     */
    @BeforeClass
    public static void setUpClass() throws Exception
    {
        String absprivname = tests_path + name_publisher + "-private.key";
        String abspubname = tests_path + name_publisher + "-public.key";
        String abspubliname = tests_path + name_publisher + ".pub";

        borraFichero(absprivname);
        borraFichero(abspubname);
        borraFichero(abspubliname);

        File ficheropermisos = new File(tests_path + fichero_permisos);
        // The result of setReadable is ignored; where the platform or user ignores read
        // permissions, the file stays readable.
        ficheropermisos.setReadable(false);
    }


    /**
     * Test of Publisher method, of class Publisher.
     */
    @Test
    public void testPublisher()
    {
        // Creamos el publicador
        try
        {
            pub = new Publisher(name_publisher, tests_path);
        } catch (Exception e)
        {
            Assert.fail("No se deberia haber lanzado excepci\u00c3\u00b3n.");
        }

        // No podemos crear un nuevo publisher con el nombre de uno
        // ya existente.
        try
        {
            // A second constructor call with the same name and path must throw, since the first
            // one already created that publisher.
            Publisher pub2 = new Publisher(name_publisher, tests_path);
            Assert.fail("Se deber\u00c3\u00ada haber lanzado una excepci\u00c3\u00b3n.");
            // Never reached: Assert.fail throws an AssertionError before it, which is an Error and
            // so not caught by the Exception handler.
            pub2.getName();
        } catch (Exception e)
        {
        }

        // Podemos crear el publicador sin indicar el path.
        try
        {
            // Without a path the constructor uses a location other than tests_path, so the same
            // name does not clash here.
            new Publisher(name_publisher);
        } catch (Exception e)
        {
            Assert.fail("No deber\u00c3\u00ada haberse lanzado una excepci\u00c3\u00b3n.");
        }

        // Se lanza una excepción porque el path no existe.
        try
        {
            // A directory that does not exist must make the constructor throw.
            new Publisher(name_publisher, "path_inexistente/");
            Assert.fail("Se deber\u00c3\u00ada haber lanzado una excepci\u00c3\u00b3n");
        } catch (Exception e)
        {
        }
    }

    /**
     * Test of getName method, of class Publisher.
     */
    @Test
    public void testGetName() throws IOException, ClassNotFoundException
    {
        // Indistinción sobre si el publisher se guarda o no.
        try
        {
            String pubesperado = "Garbi";
            Publisher newpub = new Publisher(pubesperado);
            Assert.assertArrayEquals(pubesperado.toCharArray(), newpub.getName().toCharArray());
        } catch (Exception e)
        {
            Assert.fail("Error al recuperar nombre");
        }
    }

    /**
     * Test of getPublicKey method, of class Publisher.
     */
    @Test
    public void testGetPublicKey() throws IOException
    {
        // Saves and reloads through the .pub file, then compares encoded public keys as hex
        // strings so the check is on content, not object identity.
        try
        {
            pub.save(tests_path);
            Publisher pub2 = Publisher.createPublisher(tests_path + name_publisher + ".pub");
            PublicKey pubkey1 = pub.getPublicKey();
            PublicKey pubkey2 = pub2.getPublicKey();

            byte[] pubkey1bytes = pubkey1.getEncoded();
            byte[] pubkey2bytes = pubkey2.getEncoded();

            // Comprobamos que las claves (pasadas a hexa por facilidad) son iguales
            Assert.assertEquals(Util.byteArray2HexStr(pubkey1bytes), Util.byteArray2HexStr(pubkey2bytes));
        } catch (Exception e)
        {
            Assert.fail("Error al recuperar clave privada" + tests_path + name_publisher + ".pub");
        }
    }

    /**
     * Test of getPrivateKey method, of class Publisher.
     */
    @Test
    public void testGetPrivateKey()
    {
        // Same round trip as the public key test, for the private key.
        try
        {
            pub.save(tests_path);
            Publisher priv2 = Publisher.createPublisher(tests_path + name_publisher + ".pub");
            // Obtenemos las claves
            PrivateKey privkey1 = pub.getPrivateKey();
            PrivateKey privkey2 = priv2.getPrivateKey();

            // Pasamos a byte[] para poder comprobarlas
            byte[] privkey1bytes = privkey1.getEncoded();
            byte[] privkey2bytes = privkey2.getEncoded();

            // Comprobamos que las claves (pasadas a hexa por facilidad) son iguales
            Assert.assertEquals(Util.byteArray2HexStr(privkey1bytes), Util.byteArray2HexStr(privkey2bytes));
        } catch (Exception e)
        {
            Assert.fail("Error al recuperar clave privada");
        }
    }

    /**
     * Test of importPublicKey method, of class Publisher.
     */
    @Test
    public void testImportPublicKey()
    {
        // The imported key must survive a save and reload into the .pub file.
        try
        {
            // Importamos la clave
            pub.importPublicKey(publkey_fname);
            // Guardamos el fichero
            pub.save(tests_path);
            // Obtenemos el fichero para comprobar que la clave se ha almacenado en él
            Publisher publicador = Publisher.createPublisher(tests_path + name_publisher + ".pub");
            
            // Borramos los ficheros porque son de un publicador nuevo y puede dar problemas con el resto de tests.
            borraFichero(tests_path + "testImportPublicKey.pub");

            // Comprobamos que las claves públicas de ambos coinciden.
            Assert.assertEquals(pub.getPublicKey(), publicador.getPublicKey());
        } catch (Exception e)
        {
            Assert.fail("Error al importar clave publica " + e.getMessage());
        }

    }

    /**
     * Test of importPrivate method, of class Publisher.
     */
    @Test
    public void testImportPrivateKey()
    {
        try
        {
            // Imports with an empty second argument, then checks the key survives a save and
            // reload.
            pub.importPrivate(privkey_fname, "");
            pub.save(tests_path);
            Publisher publicador = Publisher.createPublisher(tests_path + name_publisher + ".pub");

            Assert.assertEquals(pub.getPrivateKey(), publicador.getPrivateKey());
            borraFichero(tests_path + "testImportPrivateKey.pub");
        } catch (Exception e)
        {
            Assert.fail("Error al importar clave privada");
        }
    }

    /**
     * Test of save method, of class Publisher.
     */
    @Test
    public void testSalvarPublisher() throws IOException, ClassNotFoundException
    {
        // Salvamos en fichero
        try
        {
            pub.save(tests_path);
            // This instance is replaced at once by createPublisher; only its construction is
            // exercised.
            Publisher pub_leido = new Publisher();
            // Cargamos el publicador
            pub_leido = Publisher.createPublisher(tests_path + name_publisher + ".pub");
            // Comprobamos que los nombres de los que tenemos en memoria de ambos
            // coinciden, lo que implica que el publicador se guardó.
            borraFichero(tests_path + "testSalvarPublisher.pub");
            Assert.assertEquals(pub.getName(), pub_leido.getName());
        } catch (Exception e)
        {
            Assert.fail("Error al salvar el publisher");
        }
        // File not found
        try
        {
            Publisher pub_leido = new Publisher();
            // A missing file must raise IllegalArgumentException; any other exception type fails
            // the test.
            pub_leido = Publisher.createPublisher(tests_path + "I'mchargingmahlazeeerrr!.bin");
            Assert.assertEquals(pub.getName(), pub_leido.getName());
            Assert.fail("No existe el fichero");
        } catch (IllegalArgumentException e)
        {
            // OK
        } catch (Exception e)
        {
            Assert.fail("La excepcion no es la correcta");
        }

        // No hay permisos de lectura en el fichero (root can still read it: skipped then)
        Assume.assumeFalse(new File(tests_path + fichero_permisos).canRead());
        try
        {
            Publisher pub_leido = new Publisher();
            // An unreadable file must also raise IllegalArgumentException; readability is restored
            // only if no exception is thrown.
            pub_leido = Publisher.createPublisher(tests_path + fichero_permisos);
            Assert.assertEquals(pub.getName(), pub_leido.getName());
            File ficheropermisos = new File(tests_path + fichero_permisos);
            ficheropermisos.setReadable(true);
            Assert.fail("No hay permisos de lectura");
        } catch (IllegalArgumentException e)
        {

        } catch (Exception e)
        {
            Assert.fail("La excepcion no es la correcta");
        }
    }

    /**
     * Test of createPublisher method, of class Publisher.
     */
    @Test
    public void testCreatePublisher() throws IOException
    {
        try
        {
            // Deletes the .pub file after the check, so later tests that reload it must save
            // first.
            pub.save(tests_path);
            // Obtenemos el fichero
            Publisher publicadorleido = Publisher.createPublisher(tests_path + name_publisher + ".pub");
            Assert.assertEquals(pub.getPrivateKey(), publicadorleido.getPrivateKey());
            borraFichero(tests_path + name_publisher + ".pub");
        } catch (Exception e)
        {
            Assert.fail("Error al crear publisher");
        }
    }

    /**
     * Prueba de remove
     */
    @Test
    public void testRemove()
    {
        try
        {
            // Creamos un publisher temporal.
            Publisher publisher = new Publisher("pub-temporal", tests_path);
            // Guardamos los ficheros correspondiente a las claves.
            publisher.save(tests_path);

            // Borramos la publica
            File file = new File(tests_path + "pub-temporal-public.key");
            file.delete();
            // Borramos la privada
            file = new File(tests_path + "pub-temporal-private.key");
            file.delete();

            // Borramos el publisher. Se debería haber borrado el file.
            if (!publisher.remove(tests_path))
            {
                Assert.fail("No se borr\u00c3\u00b3 el archivo.... wuawuawuawuaaaaa");
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            Assert.fail("Fallo en testRemove");
        }
    }
}
