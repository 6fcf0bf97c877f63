/*
 * Takes one folder through create, read, content-type change and delete in the shared ADAM
 * directory, reusing one pooled context throughout. The steps must run in this order, since each
 * reads what the step before wrote. After the delete, getById returns null while updateContentType
 * throws.
 */
package com.solbevo.vdi.adamwrapper.adam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solbevo.vdi.adamwrapper.AdamTestSupport;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMObjectNotFoundException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.adamwrapper.objects.AdamFolder;
import com.solbevo.vdi.adamwrapper.objects.AdamFolder.ContentType;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AdamFolderManagerTest {

    @BeforeAll
    static void startDirectory() throws Exception {
        AdamTestSupport.start();
    }

    @Test
    void folderIsCreatedReadChangedAndDeleted() throws Exception {
        AdamFolderManager folders = AdamFolderManager.getInstance();
        try (VDIContext ctx = VDIContextFactory.defaultVDIContext()) {
            // The folder's id, "Finance", also names its OU; the two null arguments are not
            // checked afterwards.
            folders.create(ctx, new AdamFolder("Finance", null, "Finance team", null, List.of(ContentType.CONTENT_DESKTOP)));

            AdamFolder read = folders.getById(ctx, "Finance");
            assertEquals("Finance team", read.getDescription());
            // The folder is stored as an OU under OU=Groups of BASE.
            assertEquals("OU=Finance,OU=Groups," + AdamTestSupport.BASE, read.getDn());
            assertEquals(List.of(ContentType.CONTENT_DESKTOP), read.getContentTypes());
            // The objectGUID is looked up by the DN read back above.
            assertNotNull(folders.getFolderObjectGUID(ctx, read.getDn()));

            // The new list replaces the old one entirely, so CONTENT_DESKTOP is gone.
            folders.updateContentType(ctx, "Finance", List.of(ContentType.CONTENT_THINAPP, ContentType.CONTENT_CVP));
            assertEquals(List.of(ContentType.CONTENT_THINAPP, ContentType.CONTENT_CVP),
                    folders.getById(ctx, "Finance").getContentTypes());
            // Exactly one top-level folder is expected, so the directory may hold no other at this
            // point.
            assertEquals(1, folders.getTopLevelFolders(ctx).size());

            folders.delete(ctx, "Finance");
            assertNull(folders.getById(ctx, "Finance"));
            assertThrows(ADAMObjectNotFoundException.class,
                    () -> folders.updateContentType(ctx, "Finance", List.of(ContentType.CONTENT_CVP)));
        }
    }
}
